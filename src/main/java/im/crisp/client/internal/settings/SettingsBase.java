/*
 * Base for settings containers whose single settings block, of the subclass-chosen type T, maps to
 * the JSON key "settings" through Gson.
 */
package im.crisp.client.internal.settings;

import com.google.gson.annotations.SerializedName;

abstract class SettingsBase<T extends SettingsBase.Settings> {

    @SerializedName(value = "settings")

    protected T settings;

    public SettingsBase() {
    }

    /**
     * Marker base type for settings blocks.
     */
    public abstract static class Settings {
    }
}
