/*
 * Shows a form for a user-submitted story with a title, story text, email, name and an optional
 * photo or video, then uploads it through a background task. onCreateView builds the form, fills
 * in the name and email saved by the last submission, and wires the buttons. The attach button
 * opens a selection dialog that reports back through attachmentAdded or attachmentFailed. Submit
 * validates the fields, disables the form and starts a UGCSubmissionTask that has this fragment as
 * its observer. The task's start, progress, completion and failure callbacks drive the progress
 * bar and re-enable the form, and completion and failure reset the shared attachment and
 * progress-step state.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.images.ImageUtils;
import com.obdaro.android.mln.ugc.UGCAttachmentInfo;
import com.obdaro.android.mln.ugc.UGCAttachmentSelectionFragment;
import com.obdaro.android.mln.ugc.UGCMessageFragment;
import com.obdaro.android.mln.ugc.UGCSubmission;
import com.obdaro.android.mln.ugc.UGCSubmissionTask;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class UGCFragment extends SubcategoryBaseFragment implements
        UGCAttachmentSelectionFragment.MediaSelectionController, UGCSubmissionTask.UGCSubmissionObserver {

    /**
     * Both keys are prefixed with the class's simple name and live in the app's shared
     * preferences, written on submit and read back when the view is created.
     */
    private static final String SUBMISSON_NAME_REMEMBER_KEY = UGCFragment.class.getSimpleName() + ".NAME";
    private static final String SUBMISSON_EMAIL_REMEMBER_KEY = UGCFragment.class.getSimpleName() + ".EMAIL";

    /**
     * The progress bar is split into this many steps, and onProgress moves it forward at most one
     * step per call.
     */
    private static int UPLOAD_SEGMENTS = 20;

    private EditText title;
    private EditText story;
    private EditText email;
    private EditText name;
    private ViewGroup attachButton;
    private ViewGroup submitButton;
    private TextView attachmentDescription;
    private ViewGroup attachmentLayout;
    private ImageView attachmentImagePreview;
    private View removeAttachmentButton;
    private ProgressBar progressBar;

    /**
     * Absent until attachmentAdded runs and absent again after removeAttachment, and turned into
     * null by orNull when the submission is built.
     */
    private Optional<UGCAttachmentInfo> attachment = Optional.absent();

    /**
     * Counts the progress steps already shown and is reset to 0 on completion or failure, so the
     * next upload starts from an empty bar.
     */
    private int lastUploadProgressSegment = 0;

    public static UGCFragment newInstance(String catId, String subcatId) {
        UGCFragment f = new UGCFragment();
        Bundle args = SubcategoryContentBaseFragment.createArguments(catId, subcatId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void attachmentAdded(UGCAttachmentInfo info) {
        // The attachment is stored before the preview is built, so it is still sent even if the
        // thumbnail comes back null or throws; in that case the preview simply stays hidden.
        this.attachment = Optional.of(info);

        try {
            Bitmap bm;
            if (UGCAttachmentInfo.Type.PHOTO.equals(info.getFileType())) {
                bm = ImageUtils.decodeFile(new File(info.getFileLocation()),
                        300, 300);

            } else {
                // The video thumbnail can be null, for example for an unreadable file, and then
                // the preview block below is skipped.
                bm = ThumbnailUtils.createVideoThumbnail(info.getFileLocation(), MediaStore.Video.Thumbnails.MINI_KIND);
            }

            // With no bitmap, the attachment layout stays hidden and the attach button stays
            // visible.
            if (bm != null) {
                attachmentLayout.setVisibility(View.VISIBLE);
                attachmentImagePreview.setImageBitmap(bm);

                // The size is rounded down to whole units, for example 1,500,000 bytes / 1,048,576
                // gives 1, shown as "1 MB".
                String fileSize = FileUtils.byteCountToDisplaySize(info
                        .getFileSize());
                String description;
                if (info.getFileType().equals(UGCAttachmentInfo.Type.PHOTO)) {
                    description = getString(R.string.size_image, fileSize);
                } else {
                    description = getString(R.string.size_video, fileSize);
                }
                attachmentDescription.setText(description);

                // Hiding the button allows only one attachment at a time, and removeAttachment
                // shows it again.
                attachButton.setVisibility(View.GONE);
            }
        } catch (Throwable t) {
            Timber.d("Caught something trying to attach preview thumb to activity");
            t.printStackTrace();
        }
    }

    @Override
    public void attachmentFailed() {
        // The form and any current attachment are left as they were.
        Toast.makeText(getActivity(), R.string.attachment_failed,
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.UGC;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ugc_layout, container, false);

        title = (EditText) root.findViewById(R.id.submissionTitle);
        story = (EditText) root.findViewById(R.id.submissionContent);
        name = (EditText) root.findViewById(R.id.submissionName);
        email = (EditText) root.findViewById(R.id.submissionEmail);
        attachButton = (ViewGroup) root.findViewById(R.id.attachmentButton);
        submitButton = (ViewGroup) root.findViewById(R.id.submitButton);
        attachmentLayout = (ViewGroup) root
                .findViewById(R.id.attachmentLayout);
        attachmentImagePreview = (ImageView) root
                .findViewById(R.id.attachmentPreview);
        attachmentDescription = (TextView) root
                .findViewById(R.id.attachmentDescriptionText);
        removeAttachmentButton = root
                .findViewById(R.id.removeAttachmentButton);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        // These values come from the last submission, so a returning user does not retype them.
        Optional<String> remEmail = getRememberedEmail();
        if (remEmail.isPresent()) {
            email.setText(remEmail.get());
        }

        Optional<String> remName = getRememberedName();
        if (remName.isPresent()) {
            name.setText(remName.get());
        }

        enableForm();

        final FragmentManager fragmentManager = getFragmentManager();

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Any fragment tagged "dialog" is removed first, so the picker never stacks on an
                // error dialog or on another picker, and the transaction is added to the back
                // stack.
                Fragment prev = fragmentManager.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                DialogFragment dialogFragment = (DialogFragment) UGCAttachmentSelectionFragment
                        .newInstance();
                dialogFragment.show(ft, "dialog");

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first stops a double tap from starting two uploads, so every rejection
                // path below has to call enableForm again.
                disableForm();

                if (UGCFragment.this.isFormComplete()) {
                    String tTitle = title.getText().toString();
                    String tStory = story.getText().toString();
                    String tEmail = email.getText().toString();
                    String tName = name.getText().toString();

                    // The form check only tests that title, story and email are non-empty, so the
                    // email pattern and the name are checked here.
                    if (!UGCFragment.this.isValidEmail(tEmail)
                            || Strings.isNullOrEmpty(tName)) {
                        showDialog(R.string.error_title,
                                R.string.invalid_submission);
                        enableForm();
                        return;
                    }

                    // This step also saves the name and email, and the task reports back through
                    // this fragment's observer callbacks.
                    UGCSubmissionTask task = createUGCSubmissionTask(tTitle, tStory, tEmail, tName);
                    TaskUtils.execute(task);
                } else {
                    showDialog(R.string.error_title, R.string.missing_info_error);
                    enableForm();
                }
            }
        });

        removeAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UGCFragment.this.removeAttachment();
            }
        });

        return root;
    }

    /**
     * This uses the same "dialog" tag as the attachment picker, so an error message replaces any
     * open picker.
     */
    void showDialog(int titleId, int msgId) {
        // Create the fragment and show it as a dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        UGCMessageFragment newFragment = UGCMessageFragment.newInstance(
                titleId, msgId);
        newFragment.show(ft, "dialog");
    }

    /**
     * Name and email are kept for the next report, and only the story fields and the attachment
     * are cleared.
     */
    private void clearForm() {
        title.setText("");
        story.setText("");
        removeAttachment();
    }

    private void rememberSubmissionEmail(String email) {
        // A null or empty value is not written, so the earlier remembered value is kept.
        if (!Strings.isNullOrEmpty(email)) {
            SharedPreferences prefs = MobileLocalNews
                    .getSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SUBMISSON_EMAIL_REMEMBER_KEY, email);
            editor.apply();
        }
    }

    private void rememberSubmissionName(String name) {
        if (!Strings.isNullOrEmpty(name)) {
            SharedPreferences prefs = MobileLocalNews
                    .getSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SUBMISSON_NAME_REMEMBER_KEY, name);
            editor.apply();
        }
    }

    private Optional<String> getRememberedEmail() {
        SharedPreferences prefs = MobileLocalNews
                .getSharedPreferences(getActivity());
        // Absent when nothing has been saved yet.
        return Optional.fromNullable(prefs.getString(
                SUBMISSON_EMAIL_REMEMBER_KEY, null));
    }

    private Optional<String> getRememberedName() {
        SharedPreferences prefs = MobileLocalNews
                .getSharedPreferences(getActivity());
        return Optional.fromNullable(prefs.getString(
                SUBMISSON_NAME_REMEMBER_KEY, null));
    }

    /**
     * Clears the stored attachment and resets the preview views, so the next submission is built
     * without a file.
     */
    private void removeAttachment() {
        attachment = Optional.absent();
        attachmentLayout.setVisibility(View.GONE);
        attachmentImagePreview.setImageDrawable(null);
        attachmentDescription.setText("");
        attachButton.setVisibility(View.VISIBLE);
    }

    private void disableForm() {
        attachButton.setClickable(false);
        title.setEnabled(false);
        story.setEnabled(false);
        email.setEnabled(false);

        // The gray shows the disabled state, and enableForm restores the app's default tint.
        submitButton.setBackgroundColor(getResources().getColor(
                R.color.disabled_gray));
        submitButton.setClickable(false);
    }

    private void enableForm() {
        attachButton.setClickable(true);
        title.setEnabled(true);
        story.setEnabled(true);
        email.setEnabled(true);

        submitButton.setBackgroundColor(AppColorUtils.getDefaultTint().color);
        submitButton.setClickable(true);
    }

    private boolean isFormComplete() {
        // Whitespace counts as content, so a title of " " has length 1 and passes; the name is not
        // checked here.
        boolean hasTitle = (title.getText().length() > 0);
        boolean hasStory = (story.getText().length() > 0);
        boolean hasEmail = (email.getText().length() > 0);
        return hasEmail && hasStory && hasTitle;
    }

    private boolean isValidEmail(String email) {
        boolean result = false;
        if (email != null && email.length() > 0) {
            String expression = "^([^.@]+)(\\.[^.@]+)*@([^.@]+\\.)+([^.@]+)$";
            CharSequence inputStr = email;
            Pattern p = Pattern.compile(expression);
            Matcher m = p.matcher(inputStr);
            result = m.matches();
        }
        return result;
    }

    @Override
    public void onProgress(final long uploaded, long total) {
        // The threshold is the current step times total/20, using integer division. For total 1000
        // a step is 50, so the first call with uploaded > 0 moves to step 1 and the next step
        // needs more than 50. Because one call moves at most one step, a large jump still advances
        // only one step, and a total below 20 makes every positive call advance.
        if (uploaded > (lastUploadProgressSegment * (total / UPLOAD_SEGMENTS))) {

            Timber.d(String.format("Received progress update: uploaded %d of %d", uploaded, total));

            progressBar.setMax(UPLOAD_SEGMENTS);
            progressBar.setProgress(++lastUploadProgressSegment);
            // From step 19 of 20 the bar shows an indeterminate wait for the server to finish.
            // That switch is made on the main thread, and is posted through the bar when the
            // callback arrives on another thread.
            if (lastUploadProgressSegment >= UPLOAD_SEGMENTS - 1) {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    progressBar.setIndeterminate(true);
                } else {
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setIndeterminate(true);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCompleted() {
        // The bar is hidden and the counter reset before clearForm and enableForm, so the form is
        // ready for a new report.
        submitButton.setVisibility(View.VISIBLE);
        Toast.makeText(getActivity(), R.string.report_sent, Toast.LENGTH_LONG)
                .show();
        progressBar.setVisibility(View.GONE);
        lastUploadProgressSegment = 0;
        clearForm();
        enableForm();
    }

    @Override
    public void onFailed() {
        Timber.d("Received failed msg");
        // The entered text and the attachment are kept so the user can retry without filling in
        // the form again.
        progressBar.setVisibility(View.GONE);

        showDialog(R.string.error_title, R.string.general_error);
        lastUploadProgressSegment = 0;
        enableForm();
    }

    @Override
    public void onStarted() {
        // A previous upload may have left the bar indeterminate, so it is reset to step mode here.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
    }

    private UGCSubmissionTask createUGCSubmissionTask(final String title, final String story, final String email,
                                                      final String name) {
        final Context context = getActivity();
        // Name and email are saved before the upload starts, so they are remembered even if it
        // fails.
        rememberSubmissionEmail(email);
        rememberSubmissionName(name);
        // orNull passes a null URL to the task when the setting is absent.
        final String ugcUrl = MobileLocalNews.getSettingRetriever().getSettingForKey("UGC_WEBSERVICE_URL").orNull();
        final UGCSubmission submission = new UGCSubmission(title, email, story, name, attachment.orNull());
        return new UGCSubmissionTask(context, ugcUrl, submission, this);
    }
}
