/*
 * Shows a dialog where the user picks an existing photo or video, or captures a new one with the
 * camera, then copies the chosen media into a temp file off the main thread and hands the result
 * to the fragment currently shown by the hosting ViewCategoryActivity. Each button starts an
 * external activity with its own request code, and onActivityResult turns the returned Uri and
 * request code into a media type. A background AttachmentTask does the copy, and its outcome
 * reaches the controller through attachmentAdded or attachmentFailed before the dialog dismisses
 * itself. For photo capture, the output Uri is created before the camera starts and kept across
 * saved state.
 */
package com.obdaro.android.mln.ugc;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.ugc.UGCAttachmentInfo.Type;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class UGCAttachmentSelectionFragment extends DialogFragment {
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them, and every
     * code other than photo or video capture falls to the pick-existing branch.
     */
    static final int RC_CAPTURE_PHOTO = 10;
    static final int RC_SELECT_PHOTO  = 20;
    static final int RC_CAPTURE_VIDEO = 30;
    static final int RC_SELECT_VIDEO  = 40;

    private static final String UGC_PARENT_ID = "PARENT_ID";
    private static final String UGC_PREFIX    = "UGC_";
    /**
     * Bundle key for pendingImageUri; onSaveInstanceState writes it only when a Uri is present,
     * and onCreate reads it back.
     */
    private static final String PENDING_IMAGE_URI = "PENDING_IMAGE_URI";

    /**
     * Receives the attachment outcome; set only in onCreate, and while null every activity result
     * ends in a plain dismiss with no callback.
     */
    private MediaSelectionController mController        = null;
    /**
     * MediaStore Uri created before photo capture; the camera writes to it, so the capture result
     * itself carries no Uri to read.
     */
    private Optional<Uri>            pendingImageUri    = Optional.absent();

    public static Fragment newInstance() {
        Fragment result = new UGCAttachmentSelectionFragment();
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // Restores the pending capture Uri so a photo result can still be matched if the fragment
        // was recreated while the camera was in front.
        if (savedInstanceState != null) {
            pendingImageUri = Optional.fromNullable((Uri) savedInstanceState.getParcelable(PENDING_IMAGE_URI));
        }

        // Any failure here, such as a host that is not a ViewCategoryActivity or a visible
        // fragment that is not a MediaSelectionController, is swallowed and leaves mController
        // null.
        try {
            ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
            Optional<Fragment> oFrag = activity.getVisibleFragment();
            if (oFrag.isPresent()) {
                mController = (MediaSelectionController) oFrag.get();
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingImageUri.isPresent()) {
            outState.putParcelable(PENDING_IMAGE_URI, pendingImageUri.get());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Defaults stand unless a branch below finds a result: an absent Uri means dismiss, and
        // the type stays PHOTO unless video is detected.
        Optional<Uri> mediaUri  = Optional.absent();
        Type          mediaType = Type.PHOTO;

        if (mController != null) {
            switch (requestCode) {
                case RC_CAPTURE_PHOTO:
                    if (resultCode == Activity.RESULT_OK) {
                        // May still be absent if the MediaStore insert failed before launch, in
                        // which case the dialog just dismisses.
                        mediaUri = pendingImageUri;
                    }
                    break;
                case RC_CAPTURE_VIDEO:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            mediaUri = Optional.fromNullable(data.getData());
                            mediaType = Type.VIDEO;
                        }
                    }
                    break;

                // Handles both pick-existing codes; a picked photo stays PHOTO unless its Uri path
                // looks like video.
                default:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            mediaUri = Optional.fromNullable(data.getData());
                            if (mediaUri.isPresent()) {
                                String path = mediaUri.get().getEncodedPath();
                                // The path test catches video returned from the photo picker; for
                                // example, an encoded path of "/external/video/media/42" contains
                                // "video" and yields VIDEO.
                                if (requestCode == RC_SELECT_VIDEO || path.contains("Video") || path.contains("video")) {
                                    mediaType = Type.VIDEO;
                                }
                            }
                        }
                    }
                    break;
            }
        }

        // Shows progress at once so the selection buttons vanish before the task starts;
        // onPreExecute shows it again.
        if (mediaUri.isPresent()) {
            showAttachingProgress();
            AttachmentTask task = new AttachmentTask(this, mediaUri.get(), mediaType);
            TaskUtils.execute(task);
        } else {
            hideAttachingProgress();
            dismiss();
        }
    }

    /**
     * Swaps the button group for the progress group; both rely on getView() returning the inflated
     * layout.
     */
    private void showAttachingProgress() {
        View root = getView();

        View attachGroup = root.findViewById(R.id.attachSelectionLayout);
        View progressGroup = root.findViewById(R.id.attachProgressLayout);
        attachGroup.setVisibility(View.GONE);
        progressGroup.setVisibility(View.VISIBLE);
    }

    private void hideAttachingProgress() {
        View root = getView();

        View attachGroup = root.findViewById(R.id.attachSelectionLayout);
        View progressGroup = root.findViewById(R.id.attachProgressLayout);
        attachGroup.setVisibility(View.VISIBLE);
        progressGroup.setVisibility(View.GONE);
    }

    /**
     * Records the capture target so onActivityResult can use it once the camera returns.
     */
    private void preallocateImageUri(Uri photoUri) {
        pendingImageUri = Optional.of(photoUri);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ugc_attachment_layout, container, false);

        Button selectExistingPhotoButton = (Button) v.findViewById(R.id.selectExistingPhoto);
        Button selectExistingVideoButton = (Button) v.findViewById(R.id.selectExistingVideo);

        selectExistingPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("image/*");
                startActivityForResult(mediaChooser, RC_SELECT_PHOTO);
            }
        });

        selectExistingVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("video/*");
                startActivityForResult(mediaChooser, RC_SELECT_VIDEO);
            }
        });

        Button photoButton = (Button) v.findViewById(R.id.selectPhoto);
        PackageManager pkgMgr = getActivity().getPackageManager();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture button is wired only when some activity can handle ACTION_IMAGE_CAPTURE;
        // otherwise it is hidden.
        final List<ResolveInfo> intentInfo = pkgMgr.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (!intentInfo.isEmpty()){
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Uri photoUri = null;

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.IS_PRIVATE, false);
                    String name = getNewAttachmentName();
                    values.put(MediaStore.Images.Media.TITLE, name);
                    try {
                        ContentResolver resolver = getActivity().getContentResolver();
                        // Inserting a row first yields a content Uri for the camera to write into;
                        // if the insert throws, photoUri stays null and pendingImageUri is left
                        // unchanged.
                        photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        preallocateImageUri(photoUri);
                    } catch (Exception ignore) {}

                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Without EXTRA_OUTPUT the camera still launches.
                    if (photoUri != null) {
                        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    }
                    startActivityForResult(i, RC_CAPTURE_PHOTO);
                }
            });
        } else {
            photoButton.setVisibility(View.GONE);
        }

        Button videoButton = (Button) v.findViewById(R.id.selectVideo);
        Intent i1 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (!pkgMgr.queryIntentActivities(i1,PackageManager.MATCH_DEFAULT_ONLY).isEmpty()){
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);  // max video quality
                    // Caps recordings at 1024 * 1024 * 275 = 288,358,400 bytes (275 MiB).
                    i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024L * 1024 * 275);
                    startActivityForResult(i, RC_CAPTURE_VIDEO);
                }
            });
        } else {
            videoButton.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * Clears the pending Uri so a later capture cannot pick up a stale one, then notifies the
     * controller if there is one and closes the dialog.
     */
    private void handleFailedAttachment() {
        pendingImageUri = Optional.absent();
        if (mController != null) {
            mController.attachmentFailed();
        }
        dismiss();
    }

    /**
     * Same sequence as the failure path, but passes the built attachment info to the controller.
     */
    private void handleSuccessfulAttachment(UGCAttachmentInfo ugcAttachmentInfo) {
        pendingImageUri = Optional.absent();
        if (mController != null) {
            mController.attachmentAdded(ugcAttachmentInfo);
        }
        dismiss();
    }

    /**
     * Copies the selected media into a temp file and reports back on the main thread; a null
     * result signals failure.
     */
    private class AttachmentTask  extends AsyncTask<Void, Void, UGCAttachmentInfo> {
        private Uri  mediaUri;
        private Type mediaType;
        /**
         * Held weakly so a running copy does not keep a dismissed fragment alive; each phase
         * checks whether it is still reachable.
         */
        private WeakReference<UGCAttachmentSelectionFragment> wFragment;

        private AttachmentTask(UGCAttachmentSelectionFragment fragment, Uri mediaUri, Type mediaType) {
            this.mediaUri  = mediaUri;
            this.mediaType = mediaType;
            this.wFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UGCAttachmentSelectionFragment fragment = wFragment.get();
            if (fragment != null) {
                fragment.showAttachingProgress();
            }
        }

        @Override
        protected UGCAttachmentInfo doInBackground(Void... params) {
            UGCAttachmentInfo result = null;
            // If the fragment is already gone, no copy happens and null is returned, which
            // onPostExecute ignores.
            UGCAttachmentSelectionFragment fragment = wFragment.get();

            if (fragment != null) {

                try {
                    ContentResolver resolver = fragment.getActivity().getContentResolver();
                    InputStream mediaIs = resolver.openInputStream(mediaUri);
                    // The name is the "ugc_" prefix, generated characters, and a suffix of "m"
                    // plus the current time in milliseconds.
                    File   tFile = File.createTempFile("ugc_", "m" + System.currentTimeMillis());
                    FileOutputStream fileOutputStream = new FileOutputStream(tFile);
                    // The copy returns the byte count, which becomes the attachment length.
                    long len = ByteStreams.copy(mediaIs, fileOutputStream);
                    fileOutputStream.close();

                    // The MIME type comes from the ContentResolver and is optional, since getType
                    // may return null.
                    Optional<String> mimeGuess = Optional.fromNullable(resolver.getType(mediaUri));
                    result = new UGCAttachmentInfo(tFile.getAbsolutePath(), mediaType, len, mimeGuess);

                } catch (Exception e) {
                    Timber.d("Unable to complete attachment");
                }
            }
            // Any exception during open, create or copy is logged and leaves this null, which
            // onPostExecute routes to handleFailedAttachment.
            return result;
        }

        @Override
        protected void onPostExecute(UGCAttachmentInfo ugcAttachmentInfo) {
            super.onPostExecute(ugcAttachmentInfo);

            UGCAttachmentSelectionFragment fragment = wFragment.get();
            // Callbacks run only while the fragment is still attached, so no dismiss or controller
            // call happens on a detached fragment.
            if (fragment != null && fragment.isAdded()) {
                if (ugcAttachmentInfo != null) {
                    fragment.handleSuccessfulAttachment(ugcAttachmentInfo);
                } else {
                    fragment.handleFailedAttachment();
                }
            }
        }
    }

    /**
     * Builds the MediaStore title for a new capture as "UGC_" plus the current milliseconds, for
     * example "UGC_12345".
     */
    public static String getNewAttachmentName() {
        return UGC_PREFIX+System.currentTimeMillis();
    }


    /**
     * Implemented by the host's visible fragment; exactly one of the two methods is called per
     * completed attachment task that finds the fragment attached.
     */
    public interface MediaSelectionController {
        void attachmentAdded(UGCAttachmentInfo attachmentInfo);
        void attachmentFailed();
    }
}
