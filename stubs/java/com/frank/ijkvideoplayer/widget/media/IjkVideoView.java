/*
 * Stand-in for the com.frank.ijkvideoplayer player widget. The widget library is not served by
 * any registry the build uses, and it plays through ijkplayer's native decoder, which cannot run
 * here. This widget keeps which stream it was given and whether it plays, and decodes nothing.
 * Only the members the app calls are here.
 */
package com.frank.ijkvideoplayer.widget.media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A player widget with a controller bar holding its previous / next buttons. The position only
 * moves by seekTo, as nothing is decoded.
 */
public class IjkVideoView extends FrameLayout {
    /** The uri of the stream that plays (the first of the list given). */
    private String mUri;
    private boolean mLive;
    private boolean mPlaying = false;
    /** Milliseconds; kept when playback stops, so startFromLastPosition resumes there. */
    private int mPosition = 0;
    private final LinearLayout mControllerContainer;
    private final ImageView mNextUpIv;
    private final ImageView mNextIv;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mControllerContainer = new LinearLayout(context);
        mControllerContainer.setOrientation(LinearLayout.HORIZONTAL);
        mNextUpIv = new ImageView(context);
        mNextUpIv.setContentDescription("previous");
        mNextIv = new ImageView(context);
        mNextIv.setContentDescription("next");
        // Plain light squares of button size, so both show on the black video area.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams buttonSize = new LinearLayout.LayoutParams(size, size);
        buttonSize.setMargins(size / 4, 0, size / 4, size / 4);
        mNextUpIv.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        mNextIv.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        mControllerContainer.addView(mNextUpIv, buttonSize);
        mControllerContainer.addView(mNextIv, new LinearLayout.LayoutParams(buttonSize));
        addView(mControllerContainer, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Takes the streams to play; the first one becomes the current stream. A different uri
     * starts from the beginning and stops what played.
     */
    public void setVideoStream(List<IjkVideoStreamBean> streams) {
        String uri = null;
        boolean live = false;
        if (streams != null && !streams.isEmpty()) {
            uri = streams.get(0).getUri();
            live = streams.get(0).isLive();
        }
        if (uri == null ? mUri != null : !uri.equals(mUri)) {
            mPosition = 0;
            mPlaying = false;
        }
        mUri = uri;
        mLive = live;
    }

    /**
     * Would turn the picture with the phone; nothing is drawn here.
     */
    public void setAccelerometerEnable(boolean enable) {
    }

    /**
     * Plays the current stream from where it last stopped (a live stream from now).
     */
    public void startFromLastPosition() {
        if (mLive) {
            mPosition = 0;
        }
        start();
    }

    /**
     * Plays when there is a stream to play.
     */
    public void start() {
        if (mUri != null) {
            mPlaying = true;
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void togglePause() {
        if (mPlaying) {
            mPlaying = false;
        } else {
            start();
        }
    }

    public int getCurrentPosition() {
        return mPosition;
    }

    /**
     * Moves to msec; a live stream can't seek.
     */
    public void seekTo(int msec) {
        if (!mLive && mUri != null) {
            mPosition = Math.max(0, msec);
        }
    }

    public void stopPlayback() {
        mPlaying = false;
    }

    /**
     * Stops playing. With clearTargetState the last position is forgotten too.
     */
    public void release(boolean clearTargetState) {
        mPlaying = false;
        if (clearTargetState) {
            mPosition = 0;
        }
    }

    /**
     * Shows or hides the controller bar (View.VISIBLE, INVISIBLE or GONE).
     */
    public void setrControllerContainerVisible(int visibility) {
        mControllerContainer.setVisibility(visibility);
    }

    /** The next button. */
    public ImageView getNext_iv() {
        return mNextIv;
    }

    /** The previous button. */
    public ImageView getNext_up_iv() {
        return mNextUpIv;
    }
}
