/*
 * Creates a private GitHub gist holding one text file and delivers the gist's web address.
 * postGist serialises a GistRequest with the app's Gson, posts it to the gists endpoint through
 * the app's network client, and reads "html_url" from the JSON response. A missing network client,
 * a failed request or a response without an address all reach the subscriber as an error.
 */
package com.obdaro.android.mln.debug;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Posts debug text as a private GitHub gist, through the app's network client.
 */
public class GistUtils {
    public static final String TAG = GistUtils.class.getSimpleName();
    static final String GISTS_URL = "https://api.github.com/gists";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Creates a gist holding one file.
     *
     * @param description the gist's description
     * @param fileName    the name of its file
     * @param content     the text of its file
     * @return the web address of the new gist, delivered on the main thread
     */
    public static Observable<String> postGist(String description, String fileName, String content) {
        final OkNetwork network = MobileLocalNews.getNetworkService();
        // Before the app has set up its network client, the caller gets an error Observable
        // instead of a crash.
        if (network == null) {
            return Observable.error(new IllegalStateException("Network is not started"));
        }
        // The SerializedName keys give the body the shape the gists API reads: description,
        // public, and files, which maps the file name to an object holding the content.
        final String body = DataUtils.gson().toJson(new GistRequest(description, fileName, content));
        final Request request = new Request.Builder()
                .url(GISTS_URL)
                .header("Accept", "application/vnd.github.v3+json")
                .post(RequestBody.create(JSON, body))
                .build();
        return network.execute(request)
                .compose(OkNetwork.AS_STRING)
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String response) {
                        // Gson returns null for an empty response, and that case falls into the
                        // error below as well.
                        JsonObject gist = DataUtils.gson().fromJson(response, JsonObject.class);
                        JsonElement url = gist == null ? null : gist.get("html_url");
                        // A missing, JSON null or empty address is treated as a failed request,
                        // and the raw response is put into the message.
                        if (url == null || url.isJsonNull() || Strings.isNullOrEmpty(url.getAsString())) {
                            throw new IllegalStateException("Gist response has no html_url: " + response);
                        }
                        return url.getAsString();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static class GistRequest {
        @SerializedName("description")
        final String description;
        @SerializedName("public")
        final boolean isPublic = false;
        @SerializedName("files")
        final Map<String, GistFile> files;

        GistRequest(String description, String fileName, String content) {
            this.description = description;
            // ImmutableMap rejects nulls, so a null file name or content makes this constructor
            // throw.
            this.files = ImmutableMap.of(fileName, new GistFile(content));
        }
    }

    private static class GistFile {
        @SerializedName("content")
        final String content;

        GistFile(String content) {
            this.content = content;
        }
    }
}
