package com.dalrevio.giinii.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The live preview view: plays one URI (the camera's RTSP stream) through an IjkMediaPlayer.
 * Each setVideoURI makes a new player; start() before the player exists is kept as the wish to
 * play and honoured once it does.
 */
public class IjkVideoView extends FrameLayout {
    private Uri mUri;
    private IjkMediaPlayer mMediaPlayer;
    /** Whether the user asked to play; survives a new setVideoURI. */
    private boolean mTargetPlaying = false;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * How the picture fits the view; the player draws nothing, so only the layout is asked again.
     */
    public void setAspectRatio(int aspectRatio) {
        requestLayout();
    }

    /**
     * Drops any player of the previous URI and opens this one.
     */
    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setDataSource(mUri.toString());
        mMediaPlayer.prepareAsync();
        if (mTargetPlaying) {
            mMediaPlayer.start();
        }
    }

    public void start() {
        mTargetPlaying = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        mTargetPlaying = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Stops and frees the player; a later setVideoURI makes a new one.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mTargetPlaying = false;
    }

    /**
     * Frees the player. With clearTargetState the wish to play is forgotten too.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (clearTargetState) {
            mTargetPlaying = false;
        }
    }
}
