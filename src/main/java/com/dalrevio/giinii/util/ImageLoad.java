package com.dalrevio.giinii.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads images into views with Glide. The url may be an http address or a local file path.
 */
public class ImageLoad {

    public static void getImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Shows placeholderRes while loading and errorRes when the load fails.
     */
    public static void getcompleteImage(Context context, String url, ImageView imageView,
                                        int placeholderRes, int errorRes) {
        Glide.with(context).load(url).placeholder(placeholderRes).error(errorRes).into(imageView);
    }
}
