/*
 * Turns the two JSON payloads of a push notification into typed objects using the shared Gson from
 * DataUtils. The first string fills Content (title and image URL), and the second fills Attributes
 * (sound, url, channel, uuid, version bounds and type). Attributes passes its raw type text to
 * PushType.parse, so callers get an enum rather than a string.
 */
package com.obdaro.android.mln.content.data;

import android.support.annotation.NonNull;

import com.obdaro.android.tools.data.DataUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class PushMessage {

    @Expose
    private Content content;

    @Expose
    private Attributes attributes;

    /**
     * Gson returns null for a null JSON string, so either field can end up null and callers should
     * check getContent and getAttributes before use.
     */
    public PushMessage(String customData, String extraData) throws IOException {
        Gson gson = DataUtils.gson();
        content = gson.fromJson(customData, Content.class);
        attributes = gson.fromJson(extraData, Attributes.class);
    }

    public Content getContent() {
        return content;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public static class Content {
        @Expose
        private String title;
        /**
         * SerializedName maps snake_case JSON keys such as image_url, channel_id, min_version and
         * max_version onto camelCase fields; the other fields use their own names as keys.
         */
        @Expose
        @SerializedName("image_url")
        private String imageUrl;

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    public static class Attributes {
        @Expose
        private String sound;
        @Expose
        private String url;
        @Expose
        @SerializedName("channel_id")
        private String channelId;
        @Expose
        private String uuid;
        @Expose
        @SerializedName("min_version")
        private String minVersion;
        @Expose
        @SerializedName("max_version")
        private String maxVersion;
        @Expose
        private String type;

        public String getSound() {
            return sound;
        }

        public String getUrl() {
            return url;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getUuid() {
            return uuid;
        }

        public String getMinVersion() {
            return minVersion;
        }

        public String getMaxVersion() {
            return maxVersion;
        }

        /**
         * Never null, because parse returns a constant on every path: "wx" gives WEATHER, "news"
         * gives NEWS, and a missing or unknown type gives OTHER.
         */
        @NonNull
        public PushType getType() {
            return PushType.parse(type);
        }
    }
}
