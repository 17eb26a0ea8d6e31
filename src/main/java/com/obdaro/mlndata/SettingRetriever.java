package com.obdaro.mlndata;

import com.obdaro.mlndata.content.utility.AppSettings;
import com.google.common.base.Optional;

import rx.functions.Func1;

/**
 * Access to the app's settings (settings.gz) by name.
 */
public interface SettingRetriever {

    Optional<String> getSettingForKey(@AppSettings.Key String key);

    /**
     * @return the setting converted by the mapper; absent if the setting is missing or the mapper
     * returns null
     */
    <T> Optional<T> getSettingForKey(@AppSettings.Key String key, Func1<String, T> mapper);
}
