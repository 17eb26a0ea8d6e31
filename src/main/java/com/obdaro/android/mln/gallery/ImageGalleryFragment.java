/*
 * Shows one gallery image full-screen from the MediaItem in its arguments, with a footer of title
 * and description text. The image is loaded by URL through Picasso into a PhotoView, and tapping
 * the photo slides the footer out or back in. The credit is appended to the description, and the
 * footer starts hidden when neither title nor text remains. If the arguments hold no usable media
 * item, no view is built and the hosting activity is finished. The adapter reads the shown item
 * back through getMediaItem to locate this page.
 */
package com.obdaro.android.mln.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryFragment extends Fragment {
    private static final String TAG = ImageGalleryFragment.class.getSimpleName();

    /**
     * The class-name prefix keeps this key apart from other keys in the arguments bundle.
     */
    public static final String ARG_MEDIA_ITEM = TAG + ".ARG_MEDIA_ITEM";
    /**
     * Two line breaks leave a blank line between the description and the credit.
     */
    private static final String CREDIT_SPACING = "\n\n";

    private LinearLayout mFooterLayout;
    /**
     * Records whether a title or description had text when the view was built.
     */
    private boolean mDescriptionVisible = false;
    private MediaItem mMediaItem;
    /**
     * Makes toggleFooter ignore taps while a slide is running. It is set just before an animation
     * starts and cleared from that animation's listener.
     */
    private boolean isAnimating = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A ClassCastException from a value of the wrong type leaves the item null, which sends it
        // to the no-content branch below.
        try {
            mMediaItem = (MediaItem) getArguments().getSerializable(ARG_MEDIA_ITEM);
        } catch (ClassCastException ex) {
            mMediaItem = null;
        }

        View rootView = null;
        // An item whose size is 0 is treated like a missing item.
        if (mMediaItem != null && mMediaItem.size() != 0) {
            rootView = inflater.inflate(
                    R.layout.gallery_item, container, false);

            PhotoView image = (PhotoView) rootView.findViewById(R.id.image);
            String imageUrl = mMediaItem.getEntry().getUrl();
            Picasso.with(inflater.getContext())
                    .load(imageUrl)
                    .into(image);

            image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    toggleFooter();
                }
            });

            mFooterLayout = (LinearLayout) rootView.findViewById(R.id.footerLayout);

            FrameLayout descriptionLayout = (FrameLayout) rootView.findViewById(R.id.descriptionLayout);
            TextView descriptionTitle = (TextView) rootView.findViewById(R.id.descriptionTitle);
            TextView descriptionContent = (TextView) rootView.findViewById(R.id.descriptionContent);

            // A null entry leaves title, description and credit null, so both text views end up
            // hidden.
            MediaEntry mediaItem = mMediaItem.getEntry();
            String title = null;
            String description = null;
            String credit = null;

            if (mediaItem != null) {
                title = mediaItem.getTitle();
                description = mediaItem.getDescription();
                credit = mediaItem.getCredit();
            }

            // Example: description "Sunset" and credit "Staff" become "Sunset", a blank line, then
            // "Staff". With no description the credit is shown alone, and an empty credit changes
            // nothing.
            if (credit != null && credit.length() > 0) {
                if (description != null) {
                    description = description.concat(CREDIT_SPACING)
                            .concat(credit);
                } else {
                    description = credit;
                }
            }

            if (descriptionLayout != null && descriptionLayout.getVisibility() != View.VISIBLE) {
                descriptionLayout.setVisibility(View.VISIBLE);
            }

            // Turn the title view on or off based on available content
            boolean hasDescription = false;
            if (title == null || title.length() == 0) {
                descriptionTitle.setVisibility(View.GONE);
            } else {
                hasDescription = true;
                descriptionTitle.setText(title);
                descriptionTitle.setVisibility(View.VISIBLE);
            }

            // Turn the description view on or off based on available content
            if (description == null || description.length() == 0) {
                descriptionContent.setVisibility(View.GONE);
            } else {
                hasDescription = true;
                descriptionContent.setText(description);
                descriptionContent.setVisibility(View.VISIBLE);
            }

            mDescriptionVisible = hasDescription;

            // With neither title nor description, the footer starts GONE.
            if (!hasDescription) {
                mFooterLayout.setVisibility(View.GONE);
            }
        } else {
            // rootView stays null, so the fragment gets no view, and finishing the activity closes
            // the gallery.
            Timber.i("ImageGallery loaded with no media items to display");
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        return rootView;
    }

    /**
     * Returns the item read in onCreateView, so it is null before the view is created. The adapter
     * uses it in getItemPosition to find this page.
     */
    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    private void toggleFooter() {
        if (!isAnimating) {
            // The footer's current visibility picks the direction of the slide.
            if (mFooterLayout.getVisibility() == View.VISIBLE) {
                hideFooter();
            } else {
                showFooter();
            }
        }
    }

    private void showFooter() {
        try {
            // getActivity() is null once the fragment is detached. The surrounding catch handles
            // that and any load failure by printing the stack trace, and the footer keeps its
            // current state.
            Animation slideInAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                    R.anim.gallery_footer_slidein);

            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The footer becomes visible as soon as the slide-in begins, and the guard is
                    // released right away, so a tap during the slide-in can already start a hide.
                    mFooterLayout.setVisibility(View.VISIBLE);
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            isAnimating = true;
            mFooterLayout.startAnimation(slideInAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideFooter() {
        try {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                    R.anim.gallery_footer_slideout);

            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The footer goes GONE only when the slide-out ends, so it stays drawn while
                    // it moves, and taps stay blocked until then.
                    mFooterLayout.setVisibility(View.GONE);
                    isAnimating = false;
                }
            });
            isAnimating = true;
            mFooterLayout.startAnimation(slideOutAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
