/*
 * Shown when the camera cannot be reached. It offers a retry that asks the camera again, local
 * photo and video browsing, the system Wi-Fi settings and the general settings screen. initView
 * calls DrivingApplication.finishOthersActivity with this activity and hides the back area, and
 * initEvent routes all five clickable views to onClick. A successful retry replaces this screen
 * with ScreenPreviewActvity.
 */
package com.dalrevio.giinii.ui;

import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrevio.giinii.DrivingApplication;
import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.util.NetUtil;

import core.net.FxNetClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FailureActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout photo_layout;
    private LinearLayout video_layout;
    private LinearLayout wifi_layout;
    private LinearLayout wo_layout;

    private TextView refresh_tv;
    private View title_line;

    @Override
    public void initView() {
        setContentView(R.layout.activity_failure);
        DrivingApplication.finishOthersActivity(FailureActivity.this);
        // The back area is hidden before configActionBar runs; that call still attaches the back
        // listener, but the view stays gone.
        setLayoutBackView(View.GONE);
        configActionBar(getString(R.string.failure_title));

        title_line = findViewById(R.id.title_line);
        refresh_tv = (TextView) findViewById(R.id.refresh_tv);
        photo_layout = (LinearLayout) findViewById(R.id.photo_layout);
        video_layout = (LinearLayout) findViewById(R.id.video_layout);
        wifi_layout = (LinearLayout) findViewById(R.id.wifi_layout);
        wo_layout = (LinearLayout) findViewById(R.id.wo_layout);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        refresh_tv.setOnClickListener(this);
        photo_layout.setOnClickListener(this);
        video_layout.setOnClickListener(this);
        wifi_layout.setOnClickListener(this);
        wo_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.refresh_tv:
                getData();
                break;

            case R.id.photo_layout: {
                Intent intent = new Intent(FailureActivity.this, PhotoActivity.class);
                // The same isLocal flag, set to true, is passed to both the photo and video
                // screens.
                intent.putExtra("isLocal", true);
                startActivity(intent);
            }
            break;

            case R.id.video_layout: {
                Intent intent = new Intent(FailureActivity.this, VideoActivity.class);
                intent.putExtra("isLocal", true);
                startActivity(intent);
            }
            break;

            case R.id.wifi_layout: {
                // Opens the system Wi-Fi settings panel rather than an app screen, so the user can
                // change networks and then retry.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
            break;

            case R.id.wo_layout: {
                Intent intent = new Intent(FailureActivity.this, GeneralSettingActivity.class);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    private void getData() {
        // Without Wi-Fi no request is made; only a toast is shown, and the spinner never appears.
        if (!NetUtil.isWifiConnected(FailureActivity.this)) {
            showToast(getString(R.string.connect_hint));
            return;
        }

        showLoadingDialog();

        new FxNetClient<String>(FailureActivity.this)
                .gePropertiesDirectory()
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // The spinner is dismissed first on both the success and failure paths.
                        dismissLoadingDialog();
                        String result = response.body();
                        // An empty or null body, which Retrofit gives for a non-2xx reply, leaves
                        // the user on this screen with no message.
                        if (!TextUtils.isEmpty(result)) {
                            Intent intent = new Intent(FailureActivity.this, ScreenPreviewActvity
                                    .class);
                            startActivity(intent);
                            // finish removes this screen, so back from the preview does not return
                            // to it.
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // A network failure only hides the spinner, and the user can tap refresh
                        // again.
                        dismissLoadingDialog();
                    }
                });
    }
}
