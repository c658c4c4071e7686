package com.dalrevio.giinii.media;

import android.view.View;
import android.widget.MediaController;

/**
 * Implementations take an anchor view and a MediaPlayerControl, then show, hide or enable the
 * controls. show(int) takes a timeout.
 */
public interface IMediaController {

    /**
     * Set the view that acts as the anchor for the control view. This can for
     * example be a VideoView, or your Activity's main view.
     *
     * @param view The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(View view);

    /**
     * Sets the media player for the controller.
     *
     * @param player The media player to be used by this controller.
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player);

    public void show(int timeout);

    public void show();

    public void showOnce(View v);

    public void hide();

    public boolean isShowing();

    public void setEnabled(boolean b);
}
