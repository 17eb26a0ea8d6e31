/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): downloads an image into a folder on a
 * background thread and reports progress, success (the file's path) or failure (the url) on the main thread.
 */
package com.garrotor.advert.internal.mraidtools;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garrotor.advert.internal.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageTask {

    public interface DownloadImageTaskListener {
        void failed(String url);

        void successful(String imageSdFullPath);

        void progressUpdate(ProgressUpdate progressUpdate);
    }

    private final String url;
    private final File directory;
    private final DownloadImageTaskListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private Thread thread;

    public DownloadImageTask(String url, File directory, DownloadImageTaskListener listener) {
        this.url = url;
        this.directory = directory;
        this.listener = listener;
    }

    public synchronized void execute() {
        if (thread != null) {
            throw new IllegalStateException("Task already executed");
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "DownloadImageTask");
        thread.start();
    }

    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        return true;
    }

    private void download() {
        HttpURLConnection connection = null;
        File target = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final long total = connection.getContentLength();
            String name = Uri.parse(url).getLastPathSegment();
            if (name == null || name.isEmpty()) {
                name = "image_" + System.currentTimeMillis();
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("Cannot create " + directory);
            }
            target = new File(directory, name);
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                long current = 0;
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    postProgress(new ProgressUpdate(current, total));
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                target.delete();
                return;
            }
            final String path = target.getAbsolutePath();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.successful(path);
                }
            });
        } catch (Exception e) {
            Logger.logDebug("Image download failed: " + url, e);
            if (target != null) {
                target.delete();
            }
            if (!cancelled) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.failed(url);
                    }
                });
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postProgress(final ProgressUpdate update) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.progressUpdate(update);
            }
        });
    }

    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    runnable.run();
                }
            }
        });
    }
}
