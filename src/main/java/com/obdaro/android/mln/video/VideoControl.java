/*
 * Operations a playback overlay offers: enabling and disabling controls, pulling progress from a
 * supplied ProgressInfo source, and updating the title, action, share and closed-caption widgets.
 */
package com.obdaro.android.mln.video;

import com.google.common.base.Supplier;

public interface VideoControl {
    void disablePlaybackControls();
    void enablePlaybackControls();
    void setProgressSource(final Supplier<ProgressInfo> progressSource);
    void hide();
    void show();
    void updateTitle(final String title);
    void updateActionButton(final int currentType,final String displayableAction);
    void updateShareButton(final boolean enabled);
    void updateClosedCaptionText(final String displayableText);
    void updateClosedCaptionButton(final boolean btnEnabled,final int btnType);
    void clearClosedCaptionText();

}
