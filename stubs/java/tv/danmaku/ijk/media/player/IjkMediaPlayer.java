/*
 * Stand-in for ijkplayer's IjkMediaPlayer. ijkplayer is not served by any registry the build uses,
 * and its decoder is native (Android-only .so libraries), so it could not run here anyway.
 * This player keeps its state (data source; prepared, playing, paused, released) and decodes
 * nothing. Only the members the app calls are here.
 */
package tv.danmaku.ijk.media.player;

/**
 * A player without a decoder: it walks through the player states and remembers its source.
 */
public class IjkMediaPlayer {
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_RELEASED = 6;

    private String mDataSource;
    private int mState = STATE_IDLE;

    /**
     * Would load the native libraries once; there are none here. The loader argument is ignored
     * (the app passes null).
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public void setDataSource(String path) {
        mDataSource = path;
        mState = STATE_INITIALIZED;
    }

    /**
     * Nothing to read or decode, so the player is prepared at once.
     */
    public void prepareAsync() {
        mState = STATE_PREPARED;
    }

    public void start() {
        mState = STATE_PLAYING;
    }

    public void pause() {
        if (mState == STATE_PLAYING) {
            mState = STATE_PAUSED;
        }
    }

    public void stop() {
        mState = STATE_STOPPED;
    }

    public void release() {
        mState = STATE_RELEASED;
    }
}
