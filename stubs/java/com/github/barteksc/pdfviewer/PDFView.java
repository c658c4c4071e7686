/*
 * Stand-in for the barteksc PDF viewer (com.github.barteksc.pdfviewer). The original is not served
 * by any registry the build uses, and the only served fork renders through Android-only native
 * pdfium (and pulls AndroidX), which cannot run here. Only the members the app uses are here.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PDF view that opens a document from the assets and counts its pages; it renders nothing.
 */
public class PDFView extends View {
    /** A page object: "/Type /Page" not followed by a letter (so "/Pages" doesn't count). */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    /** Pages of the loaded document; 0 before a load or after a failed one. */
    private int mPageCount = 0;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts configuring a load of the asset with this name.
     */
    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    private void load(Configurator config) {
        mPageCount = 0;
        try {
            mPageCount = countPages(readAsset(config.assetName));
        } catch (IOException e) {
            if (config.onPageErrorListener != null) {
                config.onPageErrorListener.onPageError(0, e);
            }
            return;
        }
        if (config.onLoadCompleteListener != null) {
            config.onLoadCompleteListener.loadComplete(mPageCount);
        }
        if (config.onPageChangeListener != null) {
            config.onPageChangeListener.onPageChanged(0, mPageCount);
        }
    }

    private byte[] readAsset(String name) throws IOException {
        try (InputStream in = getContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static int countPages(byte[] pdf) {
        Matcher matcher = PAGE_OBJECT.matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Collects the listeners of one load; load() runs it. The rendering settings are taken and
     * dropped, as nothing is drawn.
     */
    public class Configurator {
        private final String assetName;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageErrorListener onPageErrorListener;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageErrorListener = listener;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        /**
         * Opens the asset, counts its pages and tells the listeners.
         */
        public void load() {
            PDFView.this.load(this);
        }
    }
}
