/*
 * A font-size picker dialog that shows a seek bar starting at a size index passed in through
 * create, and reports every position change straight to the hosting activity while the dialog is
 * open. create stores the index in the fragment arguments, onCreate reads it back into initSize,
 * and onCreateDialog uses it to position the bar. The OK button has no action of its own and only
 * closes the dialog.
 */
package com.obdaro.android.mln.articles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;

public class FontSizeSelectionDialogFragment
        extends DialogFragment {


    /**
     * The key is built from DialogFragment's simple name, not this class's, so its value is
     * "DialogFragment.CURRENT_SIZE_INDEX".
     */
    private static final String CURRENT_SIZE_INDEX = DialogFragment.class.getSimpleName() + ".CURRENT_SIZE_INDEX";

    /**
     * Falls back to index 2 when the arguments hold no size.
     */
    private int initSize = 2;

    /**
     * Use this instead of the bare constructor so the index survives the fragment being recreated
     * from its arguments.
     */
    public static FontSizeSelectionDialogFragment create(int currentSizeIndex) {
        FontSizeSelectionDialogFragment result = new FontSizeSelectionDialogFragment();
        Bundle b = new Bundle();
        b.putInt(CURRENT_SIZE_INDEX, currentSizeIndex);
        result.setArguments(b);
        return result;
    }

    public FontSizeSelectionDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        initSize = arguments.getInt(CURRENT_SIZE_INDEX, 2);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View v = getActivity().getLayoutInflater().inflate(R.layout.article_font_resize_dialog, null);

        SeekBar sizeSeeker = (SeekBar) v.findViewById(R.id.sizeSeeker);
        // The initial position is set before the listener is attached, so it does not send a size
        // change back to the activity.
        sizeSeeker.setProgress(initSize);

        // Each change is forwarded live, whether it came from the user or not, so the article text
        // resizes while the bar is dragged.
        sizeSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Activity activity = getActivity();
                // With any other host activity, moving the bar changes nothing.
                if (activity instanceof ViewArticleStreamSetActivity) {
                    ViewArticleStreamSetActivity ah = (ViewArticleStreamSetActivity) activity;
                    ah.onFontSizeChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.font_size_dialog_title)
                .setPositiveButton(R.string.font_size_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setView(v);
        // Create the AlertDialog object and return it
        return builder.create();

    }
}
