/*
 * Runs one story upload as an AsyncTask. onPreExecute reports the start. doInBackground builds and
 * executes the request on a worker thread, and onPostExecute turns the Boolean result into a
 * completed or failed callback. The observer is held weakly, so a screen that has gone away is not
 * kept alive and misses the remaining callbacks. The request body is wrapped so that each chunk
 * written is counted and passed on as uploaded and total bytes.
 */
package com.obdaro.android.mln.ugc;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import timber.log.Timber;

/**
 * Sends a story to the UGC web service (setting UGC_WEBSERVICE_URL) as a multipart/form-data POST
 * with the fields title, story, email, name and, if attached, the file part "attachment".
 * Upload progress is reported from the upload thread; start, completion and failure on the main thread.
 */
public class UGCSubmissionTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = UGCSubmissionTask.class.getSimpleName();

    public interface UGCSubmissionObserver {
        void onStarted();

        void onProgress(long uploaded, long total);

        void onCompleted();

        void onFailed();
    }

    private final OkHttpClient client;
    private final String url;
    private final UGCSubmission submission;
    private final WeakReference<UGCSubmissionObserver> wObserver;

    public UGCSubmissionTask(Context context, @Nullable String url, UGCSubmission submission,
                             UGCSubmissionObserver observer) {
        // Starts from the app's shared client builder and raises only the write timeout, to five
        // minutes, because an attachment can take long to send.
        this.client = MobileLocalNews.getInstance(context).buildHttpClient()
                .writeTimeout(5, TimeUnit.MINUTES)
                .build();
        this.url = url;
        this.submission = submission;
        this.wObserver = new WeakReference<>(observer);
    }

    @Override
    protected void onPreExecute() {
        final UGCSubmissionObserver observer = wObserver.get();
        if (observer != null) {
            observer.onStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A missing url is reported as failure, so the observer receives onFailed rather than
        // nothing.
        if (Strings.isNullOrEmpty(url)) {
            Timber.w("No UGC web service configured");
            return false;
        }
        // nullToEmpty keeps all four text parts in the form, so each one is sent as an empty value
        // when its field is null.
        final MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("title", Strings.nullToEmpty(submission.getTitle()))
                .addFormDataPart("story", Strings.nullToEmpty(submission.getStory()))
                .addFormDataPart("email", Strings.nullToEmpty(submission.getEmail()))
                .addFormDataPart("name", Strings.nullToEmpty(submission.getName()));
        if (submission.getAttachment().isPresent()) {
            final UGCAttachmentInfo attachment = submission.getAttachment().get();
            final File file = new File(attachment.getFileLocation());
            body.addFormDataPart("attachment", file.getName(),
                    RequestBody.create(MediaType.parse(attachment.getMimeType()), file));
        }
        // The whole multipart body is wrapped, so the progress counts the text parts and part
        // headers as well as the file.
        final Request request = new Request.Builder()
                .url(url)
                .post(new ProgressRequestBody(body.build()))
                .build();
        // try-with-resources closes the response. isSuccessful is true only for codes 200 to 299,
        // so any other answer becomes false.
        try (Response response = client.newCall(request).execute()) {
            Timber.d("UGC submission answered %d", response.code());
            return response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            Timber.w(e, "UGC submission failed");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        final UGCSubmissionObserver observer = wObserver.get();
        if (observer != null) {
            // Boolean.TRUE.equals treats a null result the same as false.
            if (Boolean.TRUE.equals(success)) {
                observer.onCompleted();
            } else {
                observer.onFailed();
            }
        }
    }

    /**
     * Reads the observer again for every chunk, so progress reports stop once the observer has
     * been collected.
     */
    private void publishUpload(long uploaded, long total) {
        final UGCSubmissionObserver observer = wObserver.get();
        if (observer != null) {
            observer.onProgress(uploaded, total);
        }
    }

    /**
     * Counts the bytes written of the wrapped body
     */
    private class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;

        ProgressRequestBody(RequestBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            // This length becomes the total passed to the observer. MultipartBody reports -1 when
            // the size of any part is unknown.
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The length is read once, before writing, so every progress call for this body
            // carries the same total.
            final long total = contentLength();
            final Sink counting = new ForwardingSink(sink) {
                private long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Counts only after the forwarded write returns, so a chunk whose write throws
                    // is not reported. For example, chunks of 8192 and 4000 bytes give calls of
                    // (8192, total) and then (12192, total).
                    super.write(source, byteCount);
                    written += byteCount;
                    publishUpload(written, total);
                }
            };
            final BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            // flush pushes the bytes still held in the Okio buffer through the counting sink.
            // Without it, the last chunk would be neither written to sink nor counted.
            buffered.flush();
        }
    }
}
