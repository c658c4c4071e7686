/*
 * Stand-in for the com.frank.ijkvideoplayer widget's stream entry. The widget library is not
 * served by any registry the build uses, and it plays through ijkplayer's native decoder, which
 * cannot run here. Only the members the app and the stand-in widget use are here.
 */
package com.frank.ijkvideoplayer.widget.media;

/**
 * One stream the player widget can play: its URI and whether it is live.
 */
public class IjkVideoStreamBean {
    private String uri;
    private boolean live;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }
}
