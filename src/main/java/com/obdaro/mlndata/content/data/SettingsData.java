/*
 * Gson shape of an app's settings response: the app record under one key and its list of setting
 * values under another.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SettingsData {

    @Expose
    @SerializedName("DoAppApp")
    private SettingsAppData appData;
    /**
     * Starts as an immutable empty list, so callers can iterate over it when the key is absent. An
     * explicit JSON null still overwrites it with null, and a present array replaces it with a new
     * list.
     */
    @Expose
    @SerializedName("DoAppAppSettingValue")
    private List<SettingsEntry> settingsEntries = Collections.emptyList();

    public SettingsAppData getAppData() {
        return appData;
    }

    public List<SettingsEntry> getSettingsEntries() {
        return settingsEntries;
    }

    /**
     * One setting row; the JSON name and id keys are mapped onto short field names, while value is
     * read under its own name.
     */
    public static class SettingsEntry {
        @Expose
        @SerializedName("do_app_app_setting_name")
        private String name;
        @Expose
        @SerializedName("do_app_app_setting_id")
        private String id;

        @Expose
        private String value;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Extends AppData, so Gson also fills the inherited id, name, linkid and modified keys
     * alongside the ad option, app type and generated fields declared here.
     */
    public static class SettingsAppData extends AppData {

        @Expose
        @SerializedName("ad_option_id")
        private String adOptionId;
        @Expose
        @SerializedName("do_app_app_type_id")
        private String appTypeId;
        @Expose
        private String generated;

        public String getAdOptionId() {
            return adOptionId;
        }

        public String getAppTypeId() {
            return appTypeId;
        }

        public String getGenerated() {
            return generated;
        }
    }
}
