/*
 * Checks the story form of the UGC subcategory and the upload behind it. The first test walks the
 * form from the app's start: a missing field, an invalid e-mail, a photo attached through the
 * picker dialog and an activity result, and then a successful upload. That upload is checked
 * against the backend's recorded uploads and the confirmation toast. The second test runs
 * UGCSubmissionTask directly, with an observer that records its events and its last progress
 * values. Upload counts are compared against a size taken at the start of each test, so earlier
 * uploads do not affect them.
 */
package com.obdaro.android.mln.ugc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.google.common.base.Optional;

import backend.Reports;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Send us your story": the UGC subcategory's form, its attachment and the upload to UGC_WEBSERVICE_URL. */
public class UgcTest extends AppTest {

    // ---- job, from the app's start ----

    @Test
    public void aStoryWithAPhotoReachesTheNewsroomAndAnIncompleteOneIsRefused() throws Exception {
        // Baseline count, so only uploads from this test are counted.
        int before = backend.uploads.size();
        ViewCategoryActivity ugc = open("mln://local/nav/10/103", ViewCategoryActivity.class);
        // The form is inflated after the screen opens, so the test polls for its title field.
        idleUntil(() -> ugc.findViewById(R.id.submissionTitle) != null);
        // The empty story should trigger the missing-information message.
        fill(ugc, "Flooded underpass", "", "Pat Reader", "pat@example.com");
        ugc.findViewById(R.id.submitButton).performClick();
        assertEquals(app().getString(R.string.missing_info_error), message(ugc));

        // "pat at example.com" is not an e-mail address, so the form shows the invalid-submission
        // message.
        fill(ugc, "Flooded underpass", "The underpass on Elm is under water.", "Pat Reader", "pat at example.com");
        ugc.findViewById(R.id.submitButton).performClick();
        assertEquals(app().getString(R.string.invalid_submission), message(ugc));
        // Neither refused attempt reached the backend.
        assertEquals(before, backend.uploads.size());

        // a photo from the gallery: the picker answers with its file
        byte[] photo = get(backend.url() + "/images.backend.local/1479/photos/reader-640x480.jpg");
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), photo);
        ugc.findViewById(R.id.attachmentButton).performClick();
        idleUntil(() -> ugc.getFragmentManager().findFragmentByTag("dialog") instanceof UGCAttachmentSelectionFragment);
        ((DialogFragment) ugc.getFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.selectExistingPhoto).performClick();
        // The picker request is captured rather than launched, so the test can check its action
        // and type and then answer it.
        ShadowActivity.IntentForResult pick = shadowOf(ugc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Answers the picker with the temp file's URI, as a gallery would.
        shadowOf(ugc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> ugc.getFragmentManager().findFragmentByTag("dialog") == null); // attached

        fill(ugc, "Flooded underpass", "The underpass on Elm is under water.", "Pat Reader", "pat@example.com");
        ugc.findViewById(R.id.submitButton).performClick();
        // Both the upload and the toast happen after the click returns, so the test waits for
        // both.
        idleUntil(() -> backend.uploads.size() == before + 1 && ShadowToast.getTextOfLatestToast() != null);
        Reports.Upload story = backend.uploads.get(before);
        assertEquals("1479", story.appId);
        // The form fields reach the backend in this order: title, story, email, name.
        assertEquals("{title=Flooded underpass, story=The underpass on Elm is under water., email=pat@example.com, name=Pat Reader}",
                story.fields.toString());
        assertArrayEquals(photo, story.attachment);
        assertEquals(app().getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        // the form is cleared for the next story; the sender is remembered
        assertEquals("", text(ugc, R.id.submissionTitle) + text(ugc, R.id.submissionContent));
        assertEquals("Pat Reader pat@example.com", text(ugc, R.id.submissionName) + " " + text(ugc, R.id.submissionEmail));
        // With the attachment sent, the button for adding one is shown again.
        assertTrue(ugc.findViewById(R.id.attachmentButton).isShown());
    }

    // ---- rules of the upload ----

    @Test
    public void anUploadTheServiceRefusesOrThatHasNoServiceFails() throws Exception {
        String url = "https://ugc.backend.local/1479/stories"; // the setting; the app reaches the backend for it
        int before = backend.uploads.size();
        // Without a service URL the task fails; it also fails for an invalid e-mail. Neither
        // reaches the backend.
        assertEquals("[started, failed]", send(null, new UGCSubmission("T", "pat@example.com", "S", "Pat", null)));
        assertEquals("[started, failed]", send(url, new UGCSubmission("T", "not an address", "S", "Pat", null)));
        assertEquals(before, backend.uploads.size());

        // a video goes with its type; progress is told up to the whole body
        File clip = File.createTempFile("clip", ".mp4");
        // A 20_000-byte clip of zero bytes.
        Files.write(clip.toPath(), new byte[20_000]);
        UGCAttachmentInfo video = new UGCAttachmentInfo(clip.getAbsolutePath(), UGCAttachmentInfo.Type.VIDEO, 20_000, Optional.<String>absent());
        List<String> events = new ArrayList<>();
        // last[0] holds the uploaded bytes and last[1] the total from the most recent progress
        // callback.
        long[] last = new long[2];
        UGCSubmissionTask.UGCSubmissionObserver observer = observer(events, last);
        new UGCSubmissionTask(app(), url, new UGCSubmission("Clip", "pat@example.com", "", "Pat", video), observer).execute();
        idleUntil(() -> events.size() == 2);
        assertEquals("[started, completed]", events.toString());
        assertEquals("video/*", backend.uploads.get(before).attachmentType);
        assertEquals(20_000, backend.uploads.get(before).attachment.length);
        // The total is more than the clip's 20_000 bytes because the body carries the text fields
        // as well as the clip.
        assertTrue(last[1] > 20_000);
        // The last progress report covers the whole body.
        assertEquals(last[1], last[0]);
    }

    // ---- helpers ----

    private static String send(String url, UGCSubmission submission) throws Exception {
        // Returns the started and finished events as a string, e.g. "[started, failed]".
        List<String> events = new ArrayList<>();
        new UGCSubmissionTask(app(), url, submission, observer(events, new long[2])).execute();
        // The task finishes asynchronously; two events mean it has both started and finished.
        idleUntil(() -> events.size() == 2);
        return events.toString();
    }

    private static UGCSubmissionTask.UGCSubmissionObserver observer(List<String> events, long[] progress) {
        // onStarted, onCompleted and onFailed append to events, while onProgress overwrites the
        // two progress slots.
        return new UGCSubmissionTask.UGCSubmissionObserver() {
            public void onStarted() {
                events.add("started");
            }

            public void onProgress(long uploaded, long total) {
                progress[0] = uploaded;
                progress[1] = total;
            }

            public void onCompleted() {
                events.add("completed");
            }

            public void onFailed() {
                events.add("failed");
            }
        };
    }

    /**
     * Sets all four form fields; an empty string leaves a field blank.
     */
    private static void fill(Activity ugc, String title, String story, String name, String email) {
        ((TextView) ugc.findViewById(R.id.submissionTitle)).setText(title);
        ((TextView) ugc.findViewById(R.id.submissionContent)).setText(story);
        ((TextView) ugc.findViewById(R.id.submissionName)).setText(name);
        ((TextView) ugc.findViewById(R.id.submissionEmail)).setText(email);
    }

    private static String text(Activity ugc, int id) {
        return ((TextView) ugc.findViewById(id)).getText().toString();
    }

    /** The message of the dialog the form shows (a UGCMessageFragment). */
    private static String message(Activity ugc) throws Exception {
        // The message dialog appears after the click, so the test waits for the fragment tagged
        // "dialog" to be a UGCMessageFragment.
        idleUntil(() -> ugc.getFragmentManager().findFragmentByTag("dialog") instanceof UGCMessageFragment);
        assertTrue(ugc.getFragmentManager().findFragmentByTag("dialog") instanceof UGCMessageFragment);
        // The text is read from the most recently shown alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole response body and closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
