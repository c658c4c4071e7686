/*
 * Shows one of two help screens, chosen by the integer "type" extra. Type 1 hides the layout_m and
 * scrollView views and asks for read-storage permission. Whatever the answer, it then renders the
 * bundled PDF into the PDFView. Any other type only sets a different title. A button copies the
 * stored upgrade-page address to the clipboard as plain text, and the activity listens to its own
 * PDF view to track the current page.
 */
package com.dalrevio.giinii.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.List;

public class UserMenuActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {
    private PDFView pdfView;
    public static final String SAMPLE_FILE = "AD.pdf";
    private TextView webView;
    /**
     * Set from the "type" extra in initView: 1 selects the PDF manual and any other value selects
     * the text screen.
     */
    private int type;
    private String url = "http://dashcam.example/Dashcam/AD520_software_upgrade.html";

    @Override
    public void initView() {
        setContentView(R.layout.activity_usermenu);
        // A missing extra defaults to 1, so the PDF screen is shown unless the caller asks for
        // something else.
        type = getIntent().getIntExtra("type",1);
        webView = (TextView) findViewById(R.id.webView);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        if (type == 1) {
            configActionBar(getString(R.string.general_setting_hint6));
            findViewById(R.id.layout_m).setVisibility(View.GONE);
            findViewById(R.id.scrollView).setVisibility(View.GONE);
            // The PDF is loaded only from the permission callbacks, so nothing is rendered until
            // the request resolves one way or the other.
            checkPermission();
        } else {
            configActionBar(getString(R.string.general_setting_hint7));
            initWebView();
        }
    }

    private void checkPermission() {
        AndPermission.with(this)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // Hands the pending request to the library's rationale dialog, which lets
                        // the user go on with it or cancel it.
                        AndPermission.rationaleDialog(UserMenuActivity.this, rationale).show();
                    }
                })
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        loadPDF();
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // The manual is one of the app's assets, so it opens without storage access.
                        loadPDF();
                    }
                }).start();
    }

    private void loadPDF() {
        // Renders the asset named by SAMPLE_FILE with a spacing of 10 between pages and each page
        // fitted in both directions. Page changes, load completion and page errors are reported
        // back to this activity's listener methods.
        pdfView.fromAsset(SAMPLE_FILE)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onPageError(this)
                .pageFitPolicy(FitPolicy.BOTH)
                .load();
    }

    @Override
    public void initData() {

    }


    @Override
    public void initEvent() {
        // Copies url under the label "text" and then confirms with a toast.
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager myClipboard;
                myClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("text", url);
                myClipboard.setPrimaryClip(myClip);
                showToast("Copy Success!");
            }
        });
    }

    private void initWebView() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the page index most recently reported by the viewer and is written only in
     * onPageChanged.
     */
    int pageNumber = 0;

    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }
}
