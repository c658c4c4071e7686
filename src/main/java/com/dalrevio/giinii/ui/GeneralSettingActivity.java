/*
 * A settings screen that shows the app version and the combined disk size of the image and video
 * folders. It also has rows that open About, open UserMenuActivity with a page type, or empty the
 * image and video tables. initView must run before initData and initEvent, because both use the
 * views it finds.
 */
package com.dalrevio.giinii.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrevio.giinii.DrivingApplication;
import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.base.CommonCache;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.entity.VideoBean;
import com.dalrevio.giinii.util.DBHelper;
import com.dalrevio.giinii.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class GeneralSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView versionName;
    private LinearLayout about_layout, update_layout;
    private TextView tvSize;

    @Override
    public void initView() {
        setContentView(R.layout.activity_general_setting);
        configActionBar(getString(R.string.personal_center_hint4));
        about_layout = findViewById(R.id.about_layout);
        update_layout = findViewById(R.id.update_layout);
        versionName = findViewById(R.id.tv_versionName);
        tvSize = findViewById(R.id.capacity_tv);
    }

    @Override
    public void initData() {
        PackageManager manager = DrivingApplication.getInstance().getPackageManager();
        try {
            // The lookup is for this app's own package, so a failure should not happen. If it
            // does, it is only printed and the label keeps its layout text.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        File imgFile= CommonCache.getImageShottFolder();
        File videoFile=CommonCache.getVedioFolder();
        // Both folder sizes are in bytes and are added before converting. For example, 2,097,152 +
        // 1,048,576 bytes is 3,145,728, divided by 1024 twice gives 3.0, shown as "3.00MB".
        long size= FileUtil.getFolderSize(imgFile)+FileUtil.getFolderSize(videoFile);
        double d=size/1024.0/1024.0;
        // Locale.US keeps the decimal separator a dot in every device locale, where a locale such
        // as German would give a comma.
        tvSize.setText(String.format(Locale.US, "%.2fMB", d));

    }



    @Override
    public void initEvent() {
        about_layout.setOnClickListener(this);
        update_layout.setOnClickListener(this);
        findViewById(R.id.menu_layout).setOnClickListener(this);
        findViewById(R.id.upgrade_layout).setOnClickListener(this);
        findViewById(R.id.clean_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_layout:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            // UserMenuActivity reads this number from the "type" extra. menu_layout sends 1 and
            // upgrade_layout sends 2.
            case R.id.menu_layout:
                toWebView(1);
                break;
            case R.id.upgrade_layout:
                toWebView(2);
                break;
            case R.id.clean_layout:
                clearCache();
                break;
        }
    }

    /**
     * Every ImgBean and VideoBean row is queried and then that list is deleted. If any step
     * throws, the exception is printed and the remaining deletes are skipped, so a failure on the
     * image table leaves the video table untouched. No files are removed here.
     */
    private void clearCache() {
        try {
            List<ImgBean> imgList=DBHelper.getInstance().getImgBeanDao().queryForAll();
            List<VideoBean> videoList=DBHelper.getInstance().getVideoBeanDao().queryForAll();
            DBHelper.getInstance().getImgBeanDao().delete(imgList);
            DBHelper.getInstance().getVideoBeanDao().delete(videoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toWebView(int i) {
        Intent intent = new Intent(this, UserMenuActivity.class);
        intent.putExtra("type", i);
        startActivity(intent);
    }
}
