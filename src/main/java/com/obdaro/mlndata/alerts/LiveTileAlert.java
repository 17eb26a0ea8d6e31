/*
 * Alert variant for live tile data that adds an optional icon URL. fromData converts the raw
 * data's strings into typed fields, and newBuilder copies an existing alert so it can be changed.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.data.LiveTileAlertData;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.base.Optional;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public class LiveTileAlert extends AppAlert.Impl {


    private final Optional<String> iconUrl;

    /**
     * Copies the base fields through Impl, which enforces a non-empty title, and then takes the
     * builder's icon URL.
     */
    public LiveTileAlert(Builder builder) {
        super(builder);
        this.iconUrl = builder.iconUrl;
    }

    /**
     * Start and end strings that cannot be parsed become absent, and a null icon or background
     * image becomes absent. The end-alert display is never set here, so it stays absent. The
     * target URI comes from MlnUris.parseUri on the raw string.
     */
    public static LiveTileAlert fromData(LiveTileAlertData data) {
        Optional<DateTime> start = StringUtils.tryParseDateTime(data.getStartDisplay());
        Optional<DateTime> end = StringUtils.tryParseDateTime(data.getEndDisplay());
        MlnUri targetUri = MlnUris.parseUri(data.getTargetUri());
        return new Builder(data.getTitle(), targetUri)
                .iconUrl(data.getIconImage())
                .startDisplay(start.orNull())
                .endDisplay(end.orNull())
                .backgroundImage(data.getBackgroundImage())
                .build();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Optional<String> getIconUri(){
        return iconUrl;
    }

    public static class Builder extends AppAlert.Builder<LiveTileAlert> {

        /**
         * Absent unless iconUrl() is called with a non-null value or the value is copied from an
         * existing alert.
         */
        private Optional<String> iconUrl = Optional.absent();

        public Builder(LiveTileAlert alert) {
            super(alert);
            this.iconUrl = alert.getIconUri();
        }

        public Builder(String title, MlnUri targetUri) {
            super(title, targetUri);
        }

        /**
         * A null argument stores absent, clearing any icon copied from an existing alert.
         */
        public Builder iconUrl(@Nullable String iconUrl) {
            this.iconUrl = Optional.fromNullable(iconUrl);
            return this;
        }

        @Override
        public LiveTileAlert build() {
            return new LiveTileAlert(this);
        }
    }
}
