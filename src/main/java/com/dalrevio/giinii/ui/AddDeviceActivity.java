/*
 * Checks whether the camera answers before moving on. With a camera IP it requests the properties
 * directory through FxNetClient and opens ScreenPreviewActvity on a non-empty reply; otherwise it
 * opens FailureActivity after a short delay. initView hides the action bar and shows the loading
 * dialog. Neither path dismisses the dialog, which is left to BaseActivity.onDestroy.
 */
package com.dalrevio.giinii.ui;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.util.BizUtil;
import com.dalrevio.giinii.util.Debug;

import core.net.FxNetClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddDeviceActivity extends BaseActivity {

    @Override
    public void initView() {
        setContentView(R.layout.activity_add_device);
        hideActionBar();
        showLoadingDialog();
    }

    @Override
    public void initData() {
        // With no camera IP, the failure screen is scheduled and no camera is asked.
        String ip = BizUtil.getCameraIp(this);
        if (TextUtils.isEmpty(ip)) {
            gotoFail();
            return;
        }

        getData();
    }

    @Override
    public void initEvent() {

    }

    private void gotoFail() {

        // A Handler created on the main thread runs the switch 1500 ms later, so the spinner stays
        // up briefly; finish keeps back from returning here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AddDeviceActivity.this, FailureActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    private void getData() {
        new FxNetClient<String>(AddDeviceActivity.this)
                .gePropertiesDirectory()
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String result = response.body();
                        // Retrofit gives a null body for a non-2xx reply, and TextUtils.isEmpty
                        // treats null as empty, so that case also leads to failure.
                        if (TextUtils.isEmpty(result))
                            gotoFail();
                        else {
                            Intent intent = new Intent(AddDeviceActivity.this, ScreenPreviewActvity
                                    .class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Debug.d("call", t.toString());
                        gotoFail();
                    }
                });
    }
}
