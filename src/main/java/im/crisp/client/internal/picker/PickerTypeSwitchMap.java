/*
 * Maps Picker.PickerType ordinals to case 1 for SMILEYS and 2 for GIFS, filled once at class load.
 * Any other ordinal stays 0.
 */
package im.crisp.client.internal.picker;

public abstract class PickerTypeSwitchMap {

    static final int[] pickerTypeOrdinals;

    static {
        pickerTypeOrdinals = new int[Picker.PickerType.values().length];
        try {
            pickerTypeOrdinals[Picker.PickerType.SMILEYS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            pickerTypeOrdinals[Picker.PickerType.GIFS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
    }
}
