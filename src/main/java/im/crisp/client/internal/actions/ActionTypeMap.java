/*
 * Builds three int tables, each indexed by an enum constant's ordinal, so a switch can map contact
 * types and both picker action types to small case codes. Slots that are never assigned keep
 * Java's default of 0.
 */
package im.crisp.client.internal.actions;

import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.data.Contact;

// Ordinal lookup tables used by switches over contact types and picker action types.
public abstract class ActionTypeMap {
    static final int[] $SwitchMap$im$crisp$client$internal$data$Contact$Type = new int[Contact.Type.values().length];
    /**
     * Not assigned at declaration but created inside the static block, which has to happen before
     * its entries are written, or those writes throw NullPointerException.
     */
    static final int[] $SwitchMap$im$crisp$client$internal$actions$PickerMessage$Choice$Action$Type;
    static final int[] $SwitchMap$im$crisp$client$external$data$message$content$PickerContent$Choice$Action$Type;

    static {
        // If a constant cannot be resolved at run time, the NoSuchFieldError is swallowed, so that
        // slot stays 0 and the later entries still load.
        try {
            $SwitchMap$im$crisp$client$internal$data$Contact$Type[Contact.Type.EMAIL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$data$Contact$Type[Contact.Type.PHONE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$im$crisp$client$internal$actions$PickerMessage$Choice$Action$Type = new int[PickerMessage.Choice.Action.Type.values().length];
        try {
            $SwitchMap$im$crisp$client$internal$actions$PickerMessage$Choice$Action$Type[PickerMessage.Choice.Action.Type.FRAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$actions$PickerMessage$Choice$Action$Type[PickerMessage.Choice.Action.Type.LINK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Uses the same codes as the internal action table, FRAME 1 and LINK 2, so switches over
        // either action type line up.
        $SwitchMap$im$crisp$client$external$data$message$content$PickerContent$Choice$Action$Type = new int[PickerContent.Choice.Action.Type.values().length];
        try {
            $SwitchMap$im$crisp$client$external$data$message$content$PickerContent$Choice$Action$Type[PickerContent.Choice.Action.Type.FRAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$external$data$message$content$PickerContent$Choice$Action$Type[PickerContent.Choice.Action.Type.LINK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
