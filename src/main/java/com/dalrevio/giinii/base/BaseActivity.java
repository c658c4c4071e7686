/*
 * Base screen for the app's activities: onCreate builds a cancelable loading dialog and a custom
 * action bar, caches the screen size, runs initView, initData and initEvent in that order, and
 * then registers the activity with AppManager. Because the dialog and action-bar views exist
 * before startInit runs, subclasses may call showLoadingDialog, configActionBar and the button
 * setters from their init methods. onDestroy dismisses the dialog and hands the activity back to
 * AppManager.
 */
package com.dalrevio.giinii.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.util.AppManager;
import com.dalrevio.giinii.util.Device;

/**
 * <p/>
 * activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private TextView tvTitle;
    public Dialog dialog;
    private RelativeLayout layoutBack, delete, share , down;
    /**
     * Kept so the init methods, which take no arguments, can still read the restored state.
     */
    public Bundle savedInstanceState;
    private ImageView img_delete;
    private TextView tv_done;
    private LinearLayout layoutSave;
    private View title_line ;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // The dialog must exist before startInit, since subclasses such as AddDeviceActivity show
        // it from initView.
        dialog = new Dialog(this, R.style.Translucent_NoTitle1);
        View view = View.inflate(this, R.layout.progress_layout, null);
        // No cancel listener is set, so when back or an outside touch closes the spinner, no
        // caller is told.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);

        actionBar = getSupportActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Action-bar elevation is only available from Lollipop on, and zero removes the bar's
            // shadow.
            actionBar.setElevation(0);
        }
        // The home icon and system title are turned off so only the custom layout fills the bar.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_layout);
        // Each action-bar view is looked up once here, and the setters below work on these
        // references.
        tvTitle = (TextView) actionBar.getCustomView().findViewById(R.id.tv_title);
        layoutBack = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.layout_back);
        delete = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.delete);
        share = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.share);
        down = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.down);
        img_delete = (ImageView) actionBar.getCustomView().findViewById(R.id.img_delete);
        tv_done = (TextView) actionBar.getCustomView().findViewById(R.id.tv_done);
        layoutSave = (LinearLayout) actionBar.getCustomView().findViewById(R.id.layout_save);
        title_line = actionBar.getCustomView().findViewById(R.id.title_line);

        // Device's screen size is static and shared by all activities, so it is read from the
        // default display only while either value is still 0.
        if (Device.SCREEN_HEIGHT == 0 || Device.SCREEN_WIDTH == 0) {
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Device.SCREEN_HEIGHT = wm.getDefaultDisplay().getHeight();
            Device.SCREEN_WIDTH = wm.getDefaultDisplay().getWidth();
        }

        // Runs after the bar and dialog are ready and before registration.
        startInit();

        // The check keeps AppManager from holding the same activity twice.
        if (!AppManager.getAppManager().isExists(this)) {
            AppManager.getAppManager().addActivity(this);
        }

    }

    /**
     * only show delete icon
     */
    public void showDelete() {
        img_delete.setVisibility(View.VISIBLE);
        tv_done.setVisibility(View.GONE);
    }

    /**
     * This is the opposite of showDelete, so the two views act as a two-state toggle.
     */
    public void showDone() {
        img_delete.setVisibility(View.GONE);
        tv_done.setVisibility(View.VISIBLE);
    }

    /**
     * find is delete or done icon
     *
     * @return
     */
    public boolean isShowDelete() {
        // Reports the state last set by showDelete or showDone; INVISIBLE also gives false.
        return img_delete.getVisibility() == View.VISIBLE;

    }

    /**
     * method start
     */
    protected void startInit() {
        initView();
        initData();
        initEvent();
    }

    /**
     * activity外部实现该方法，在基类该方法中调用
     */
    public abstract void initView();

    public abstract void initData();

    public abstract void initEvent();

    public void showLoadingDialog() {
        dialog.show();
    }

    public void dismissLoadingDialog() {
        dialog.dismiss();
    }

    /**
     * 配置actionbar title 和back期待那
     *
     * @param title
     */
    public void configActionBar(String title) {
        tvTitle.setText(title);
        // The back area calls onBackPressed, so it behaves like the system back key.
        layoutBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * 修改标题内容
     *
     * @param title
     */
    public void setTvTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * 设置右侧保存按钮事件
     *
     * @param listener
     */
    public void setSaveClick(View.OnClickListener listener) {
        layoutSave.setOnClickListener(listener);
    }
    
    /**
     * Each of these setters also makes its button visible, so giving a handler is enough to show
     * the button.
     */
    public void setDownClick(View.OnClickListener listener) {
        down.setOnClickListener(listener);
        down.setVisibility(View.VISIBLE);
    }
    public void setDeleteClick(View.OnClickListener listener) {
        delete.setOnClickListener(listener);
        delete.setVisibility(View.VISIBLE);
    }
    
    public void setShareClick(View.OnClickListener listener) {
    	share.setOnClickListener(listener);
    	share.setVisibility(View.VISIBLE);
    }

    public void setSaveViewVisible(int visible) {
        layoutSave.setVisibility(visible);
    }
    public void hideTitleLine(){
    	title_line.setVisibility(View.GONE);
    }

    public void setSaveText(String text) {
    }


    /**
     * 隐藏actionbar
     */
    public void hideActionBar() {
        this.actionBar.hide();
    }

    /**
     * 显示actionbar
     */
    public void showActionBar() {
        this.actionBar.show();
    }

    /**
     * set the visibility of layoutBackView
     *
     * @param viewInt
     */
    public void setLayoutBackView(int viewInt) {
        this.layoutBack.setVisibility(viewInt);
    }

    /**
     * Only null and the exact empty string count as empty; a single space does not.
     */
    protected boolean isStrEmpty(String text) {
        if (text == null || "".equals(text)) {
            return true;
        }
        return false;
    }

    protected void recyleBackgroundMemory(View view) {
        if (view != null) {
            // Resource id 0 clears the background drawable; System.gc only asks the VM to collect.
            view.setBackgroundResource(0);
            System.gc();
        }
    }

    protected void recyleSrcMemory(ImageView view) {
        if (view != null) {
            view.setImageResource(0);
            view.setImageBitmap(null);
        }
        // Unlike the background variant, the gc request runs even when view is null.
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the spinner from outliving the window, including on screens that
        // never dismiss it themselves.
        dialog.dismiss();
        AppManager.getAppManager().finishActivity(this);
        System.gc();
    }

    public static boolean ExistSDCard() {
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }


    public void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }
}
