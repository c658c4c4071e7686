/*
 * A hub screen with entries for local photos and videos, device photos, the video choice popup,
 * general settings and record settings. Back, whether the key or back_layout, does not just close
 * the screen. With Wi-Fi on, it first asks the device for its properties directory, then opens
 * ScreenPreviewActvity on a non-empty reply or FailureActivity otherwise. Every branch of that
 * check ends by finishing this activity. The three entries that talk to the device are refused
 * with a toast while DrivingApplication reports that recording is on.
 */
package com.dalrevio.giinii.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrevio.giinii.DrivingApplication;
import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.util.NetUtil;

import core.net.FxNetClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonalCenterActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout back_layout;
    private TextView pic_tv, vedio_tv, pic_tv1, vedio_tv2, setting1, setting2;
    private LinearLayout layout;

    @Override
    public void initView() {
        setContentView(R.layout.activity_personal_center);
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        pic_tv = (TextView) findViewById(R.id.pic_tv);
        vedio_tv = (TextView) findViewById(R.id.vedio_tv);
        pic_tv1 = (TextView) findViewById(R.id.pic_tv1);
        vedio_tv2 = (TextView) findViewById(R.id.vedio_tv2);
        setting1 = (TextView) findViewById(R.id.setting1);
        setting2 = (TextView) findViewById(R.id.setting2);
        layout = (LinearLayout) findViewById(R.id.layout);
        // With the action bar hidden, back_layout is the on-screen way back, and it routes through
        // onBackPressed.
        hideActionBar();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        back_layout.setOnClickListener(this);
        pic_tv.setOnClickListener(this);
        vedio_tv.setOnClickListener(this);
        pic_tv1.setOnClickListener(this);
        vedio_tv2.setOnClickListener(this);
        setting1.setOnClickListener(this);
        setting2.setOnClickListener(this);
    }

    /**
     * super is not called, so back never just pops this screen. It always ends in the network
     * check or FailureActivity, followed by finish.
     */
    @Override
    public void onBackPressed() {
        // Without Wi-Fi no request is made and the failure screen opens straight away.
        if (NetUtil.isWifiConnected(this)) {
            getData();
        } else {
            Intent intent = new Intent(this, FailureActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void getData() {
        new FxNetClient<String>(this).gePropertiesDirectory().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for non-2xx replies, and TextUtils.isEmpty treats
                // null and "" alike, so HTTP errors also lead to FailureActivity.
                String str = response.body();
                if (TextUtils.isEmpty(str)) {
                    Intent intent = new Intent(PersonalCenterActivity.this, FailureActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(PersonalCenterActivity.this, ScreenPreviewActvity.class);
                    // CLEAR_TOP brings an existing ScreenPreviewActvity in this task to the front
                    // and closes the activities above it, instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network errors such as timeouts or no route to the device end the same way as an
                // empty reply.
                Intent intent = new Intent(PersonalCenterActivity.this, FailureActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.pic_tv:
                Intent intent1 = new Intent(this, PhotoActivity.class);
                // With isLocal true, PhotoActivity reads its list from the local database and does
                // not page from the device.
                intent1.putExtra("isLocal", true);
                startActivity(intent1);
                break;
            case R.id.vedio_tv:
                Intent intent12 = new Intent(this, VideoActivity.class);
                intent12.putExtra("isLocal", true);
                startActivity(intent12);
                break;
            case R.id.pic_tv1: //rec的状态就不让点击进去
                // Without the extra, PhotoActivity's isLocal defaults to false, so it lists photos
                // from the device page by page.
                if (!DrivingApplication.getInstance().getRecord()) {
                    Intent intent2 = new Intent(this, PhotoActivity.class);
                    startActivity(intent2);
                } else {
                    showToast(getString(R.string.screen_preview_hint7));
                }
                break;
            case R.id.vedio_tv2:
                if (!DrivingApplication.getInstance().getRecord()) {
                    // The popup is anchored to this layout only for its window token, and its
                    // constructor needs this Activity to dim the window.
                    FormatPop pop = new FormatPop(this, layout);
                    pop.show();
                } else {
                    showToast(getString(R.string.screen_preview_hint7));
                }
                break;
            case R.id.setting1:
                Intent intent3 = new Intent(this, GeneralSettingActivity.class);
                startActivity(intent3);
                break;
            case R.id.setting2:
                // Like the two entries above, this is refused with a toast while recording is on.
                if (!DrivingApplication.getInstance().getRecord()) {
                    Intent intent4 = new Intent(this, RecordSettingActivity.class);
                    startActivity(intent4);
                } else {
                    showToast(getString(R.string.screen_preview_hint7));
                }
                break;
        }
    }

}
