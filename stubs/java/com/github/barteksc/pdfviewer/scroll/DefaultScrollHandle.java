/*
 * Stand-in for the barteksc PDF viewer (com.github.barteksc.pdfviewer). The original is not served
 * by any registry the build uses, and the only served fork renders through Android-only native
 * pdfium (and pulls AndroidX), which cannot run here. Only the members the app uses are here.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.view.View;

/**
 * The handle a reader drags to scroll the document. Nothing renders, so it draws nothing.
 */
public class DefaultScrollHandle extends View {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
