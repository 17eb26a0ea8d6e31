package com.obdaro.sentry.service;

import com.obdaro.sentry.data.SentryEvent;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Keeps captured events as JSON files in a folder until the store endpoint has taken them. Without a
 * DSN it only keeps them (the newest {@link #MAX_STORED_EVENTS}).
 */
public class SentryTransport {
    private static final String TAG = SentryTransport.class.getSimpleName();
    static final int MAX_STORED_EVENTS = 50;
    private static final String EVENT_SUFFIX = ".json";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final File storeDir;
    private final Gson gson;
    private final OkHttpClient network;
    private final SentryDsn dsn;

    /**
     * @param dsn where to send events, or null to only store them
     */
    public SentryTransport(File storeDir, Gson gson, OkHttpClient network, SentryDsn dsn) {
        this.storeDir = Preconditions.checkNotNull(storeDir);
        this.gson = Preconditions.checkNotNull(gson);
        this.network = network;
        this.dsn = dsn;
    }

    public boolean canSend() {
        return dsn != null && network != null;
    }

    /**
     * Writes the event to the folder.
     */
    public synchronized File store(SentryEvent event) throws IOException {
        if (!storeDir.isDirectory() && !storeDir.mkdirs()) {
            throw new IOException("Cannot create the Sentry folder " + storeDir);
        }
        String name = String.format(java.util.Locale.US, "%013d-%s", System.currentTimeMillis(), event.getEventId());
        File temp = new File(storeDir, name + ".tmp");
        File file = new File(storeDir, name + EVENT_SUFFIX);
        Files.write(gson.toJson(event), temp, Charsets.UTF_8);
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot store the Sentry event " + file);
        }
        trim();
        return file;
    }

    /**
     * Sends the stored events, oldest first, and deletes each one the server took (or refused for
     * good). Stops at the first one that could not be delivered, to try again later.
     *
     * @return the number of events the server took
     */
    public synchronized int sendStored() {
        if (!canSend()) {
            return 0;
        }
        int sent = 0;
        for (File file : storedEvents()) {
            try {
                String body = Files.toString(file, Charsets.UTF_8);
                Request request = new Request.Builder()
                        .url(dsn.getStoreUrl())
                        .header(SentryDsn.AUTH_HEADER, dsn.getAuthHeader(System.currentTimeMillis() / 1000))
                        .header("User-Agent", SentryDsn.CLIENT)
                        .post(RequestBody.create(JSON, body))
                        .build();
                Response response = network.newCall(request).execute();
                int code = response.code();
                response.close();
                if (response.isSuccessful()) {
                    sent++;
                    file.delete();
                } else if (code >= 400 && code < 500 && code != 429) {
                    Timber.w("%s: Sentry refused event %s (HTTP %d), dropping it", TAG, file.getName(), code);
                    file.delete();
                } else {
                    Timber.w("%s: Sentry unavailable (HTTP %d), keeping %s", TAG, code, file.getName());
                    break;
                }
            } catch (IOException e) {
                Timber.w(e, "%s: could not send %s, keeping it", TAG, file.getName());
                break;
            }
        }
        return sent;
    }

    private File[] storedEvents() {
        File[] files = storeDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(EVENT_SUFFIX);
            }
        });
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private void trim() {
        File[] files = storedEvents();
        for (int i = 0; i < files.length - MAX_STORED_EVENTS; i++) {
            files[i].delete();
        }
    }
}
