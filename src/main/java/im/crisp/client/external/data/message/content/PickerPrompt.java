/*
 * Holds one picker prompt made of an id, a text, a list of choices and a required flag. Its values
 * are read through static accessors that take the prompt as an argument, and only the flag can
 * change after construction.
 */
package im.crisp.client.external.data.message.content;

import java.util.List;

public final class PickerPrompt {

    private final String id;

    private final String text;

    private final List<PickerContent.Choice> choices;

    /**
     * Starts false and stays false until setRequired is called.
     */
    private boolean required;

    public PickerPrompt(
            String id,
            String text,
            List<PickerContent.Choice> choices
    ) {
        this.id = id;
        this.text = text;
        // The list reference is stored as passed in.
        this.choices = choices;
    }

    public static String getId(PickerPrompt pickerPrompt) {
        return pickerPrompt.id;
    }

    public static String getText(PickerPrompt pickerPrompt) {
        return pickerPrompt.text;
    }

    public static boolean isRequired(PickerPrompt pickerPrompt) {
        return pickerPrompt.required;
    }

    public final void setRequired(boolean required) {
        this.required = required;
    }

    public static List<PickerContent.Choice> getChoices(PickerPrompt pickerPrompt) {
        return pickerPrompt.choices;
    }
}
