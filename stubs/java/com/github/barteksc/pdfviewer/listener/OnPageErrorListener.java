/*
 * Stand-in for the barteksc PDF viewer (com.github.barteksc.pdfviewer). The original is not served
 * by any registry the build uses, and the only served fork renders through Android-only native
 * pdfium (and pulls AndroidX), which cannot run here. Only the members the app uses are here.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when a page (or the document) can't be read.
 */
public interface OnPageErrorListener {

    void onPageError(int page, Throwable t);
}
