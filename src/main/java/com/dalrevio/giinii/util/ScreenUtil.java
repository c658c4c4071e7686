package com.dalrevio.giinii.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen size and unit conversion helpers.
 */
public class ScreenUtil {

    /**
     * Converts dp to pixels with the display density, e.g. 200 dp is 600 px at density 3.
     */
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Width in pixels of the display in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
