package com.obdaro.mlndata.content.utility;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Settings of the app (settings.gz, "DoAppAppSettingValue" entries and the "DoAppApp" header).
 */
public enum AppSettings {
    ;

    /**
     * Marks a String that names a setting, e.g. "ARTICLE_HTML_TEMPLATE_URL".
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD})
    public @interface Key {
    }
}
