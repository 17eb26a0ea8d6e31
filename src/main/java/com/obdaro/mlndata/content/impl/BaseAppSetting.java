/*
 * Flattens a SettingsData record into an immutable list of name/value settings. parseSettingsData
 * first adds the seven fixed app fields under the KEY_ constants, then appends each free-form
 * settings entry. Each instance only holds the pair it was built with.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.data.SettingsData;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BaseAppSetting implements AppSetting {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_LINKID = "linkid";
    public static final String KEY_AD_OPTION_ID = "ad_option_id";
    public static final String KEY_DO_APP_APP_TYPE_ID = "do_app_app_type_id";
    public static final String KEY_MODIFIED = "modified";
    public static final String KEY_GENERATED = "generated";

    private final String name;
    private final String value;

    public BaseAppSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static List<AppSetting> parseSettingsData(SettingsData data){
        ImmutableList.Builder<AppSetting> builder = ImmutableList.builder();
        SettingsData.SettingsAppData appData = data.getAppData();
        // The seven fixed app fields always lead the list, in this order, ahead of any free-form
        // entries, and their values are passed through unchanged.
        builder.add(new BaseAppSetting(KEY_ID, appData.getId()))
               .add(new BaseAppSetting(KEY_NAME, appData.getName()))
               .add(new BaseAppSetting(KEY_LINKID, appData.getLinkid()))
               .add(new BaseAppSetting(KEY_AD_OPTION_ID, appData.getAdOptionId()))
               .add(new BaseAppSetting(KEY_DO_APP_APP_TYPE_ID, appData.getAppTypeId()))
               .add(new BaseAppSetting(KEY_MODIFIED, appData.getModified()))
               .add(new BaseAppSetting(KEY_GENERATED, appData.getGenerated()));
        // Entries keep their source order and are not de-duplicated, so an entry named, say, "id"
        // sits beside the fixed id setting rather than replacing it.
        for(SettingsData.SettingsEntry rawSetting : data.getSettingsEntries()){
            builder.add(new BaseAppSetting(rawSetting.getName(), rawSetting.getValue()));
        }
        return builder.build();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
