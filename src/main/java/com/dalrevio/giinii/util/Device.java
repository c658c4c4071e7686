package com.dalrevio.giinii.util;

/**
 * Screen size in pixels, filled once by the first BaseActivity; 0 until then.
 */
public class Device {
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
}
