/*
 * Runs a phone-side live preview of a network camera and drives it by remote commands. The RTSP
 * stream plays in an IjkVideoView. Each command goes through FxNetClient.manageVideo as an
 * action/property/value map, and listing replies are turned from XML into JSON. Recording state
 * lives in the static mRecordStatus and in the DrivingApplication record flag, and getRecording
 * and checkRecording refresh it with a shared statusRetries counter. The short-clip path runs in
 * order: startLittleVedio, then a 30-second CountDown, then getShareView, doDownLoadWork,
 * downLoadFinished, saveVideoDao and finally share. The progress dialog is used throughout and
 * must be dismissed by each branch that ends the path. Screenshots come from MediaProjection
 * through Shotter and are stored as ImgBean rows, while the fullscreen helpers swap between a
 * portrait layout and a landscape overlay layout.
 */
package com.dalrevio.giinii.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dalrevio.giinii.DrivingApplication;
import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.base.CommonCache;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.entity.VideoBean;
import com.dalrevio.giinii.listener.ReceiverListener;
import com.dalrevio.giinii.media.IjkVideoView;
import com.dalrevio.giinii.util.BizUtil;
import com.dalrevio.giinii.util.DBHelper;
import com.dalrevio.giinii.util.Debug;
import com.dalrevio.giinii.util.NetReceiver;
import com.dalrevio.giinii.util.ScreenSwitchUtils;
import com.dalrevio.giinii.util.ScreenUtil;
import com.dalrevio.giinii.util.Shotter;
import com.j256.ormlite.dao.Dao;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import core.net.FxNetClient;
import core.net.FxUrl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Both button sets, the top bar and the fullscreen layout_button overlay, route to this one
 * activity through onClick. The camera answers every command asynchronously, so all UI changes
 * made from replies happen in Retrofit callbacks.
 */
public class ScreenPreviewActvity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "VLC/VideoPlayerActivity";
    public static String mSensorMode = "";
    public static String mUIMode = "";
    /**
     * The value is static, so it outlives a single instance of this activity within the process.
     * It starts empty, which IsVideoRecording reads as not recording until the first
     * UpdateVideoButtonStatus call.
     */
    public static String mRecordStatus = "";
    ImageView imageView;
    private NetReceiver receiver;
    private RelativeLayout back_layout;
    private LinearLayout layout_top, layout_button;
    private RelativeLayout mVideoLayout;
    private RelativeLayout quan_ping_layout, vedio_relayout, me_layout,
            rec_relayout,
            vedio_relayout2, take_photo_relayout, rec_relayout2,
            take_photo_relayout2;
    private ImageView rec_iv,rec_iv2;
    private TextView rec_tv,rec_tv2,take_photo_iv;
    private TextView player_rec_tv;
    private IjkVideoView mVideoView;
    private FrameLayout mSurfaceFrame;
    private static final int MSG_VIDEO_RECORD = 1;
    private static final int MSG_VIDEO_STOP = 2;
    public Dialog dialog;
    /**
     * mCountDown times the short-clip wait and fills the dialog's progress bar. yCountDown only
     * blinks the recording label.
     */
    private CountDown mCountDown;
    private YCountDown yCountDown;
    private ProgressBar progressBar;
    private TextView type_dialog;
    /**
     * getShareView or getPath fills this from a camera listing entry, and saveVideoDao then swaps
     * in the local file path before inserting it.
     */
    private VideoBean videoBean;
    // 录像
    private Boolean isR = false;
    // 录制中标识闪烁总时长 24小时
    public int COUNTDOWN_TIME = 1 * 60 * 60 * 24 * 1000;
    private Boolean isSaveVideo = false;
    DBHelper dbHelper = DBHelper.getInstance();

    private ScreenSwitchUtils instance;
    /**
     * Only setupFullScreen and setupUnFullScreen change this flag. It decides what back, the
     * fullscreen button and the screenshot result do with the button bar.
     */
    private boolean mIsFullScreen = false;

    @Override
    public void initView() {
        setContentView(R.layout.activity_screen_preview2);
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        layout_button = (LinearLayout) findViewById(R.id.layout_button);
        mVideoLayout = (RelativeLayout) findViewById(R.id.layout_video);
        layout_top = (LinearLayout) findViewById(R.id.layout_top);
        quan_ping_layout = (RelativeLayout) findViewById(R.id.quan_ping_layout);
        me_layout = (RelativeLayout) findViewById(R.id.me_layout);
        vedio_relayout = (RelativeLayout) findViewById(R.id.vedio_relayout);
        vedio_relayout2 = (RelativeLayout) findViewById(R.id.vedio_relayout2);
        rec_tv = (TextView) findViewById(R.id.rec_tv);
        rec_tv2 = (TextView) findViewById(R.id.rec_tv2);
        rec_iv = (ImageView) findViewById(R.id.rec_iv);
        rec_iv2 = (ImageView) findViewById(R.id.rec_iv2);
        rec_relayout = (RelativeLayout) findViewById(R.id.rec_relayout);
        rec_relayout2 = (RelativeLayout) findViewById(R.id.rec_relayout2);
        take_photo_iv = (TextView) findViewById(R.id.take_photo_iv);
        take_photo_relayout = (RelativeLayout) findViewById(R.id.take_photo_relayout);
        take_photo_relayout2 = (RelativeLayout) findViewById(R.id.take_photo_relayout2);
        player_rec_tv = (TextView) findViewById(R.id.player_rec_tv);
        mVideoView = (IjkVideoView) findViewById(R.id.player_surface);
        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        // onResume starts this object and onPause stops it. onConfigurationChanged asks it for the
        // current orientation.
        instance = ScreenSwitchUtils.init(getApplicationContext());
        hideActionBar();
        initDialog();
        // When NetReceiver calls onReceived, the preview is abandoned: FailureActivity opens and
        // this activity finishes. registerReceiver here is paired with unregisterReceiver in
        // onDestroy.
        ReceiverListener receiverListener = new ReceiverListener() {
            @Override
            public void onReceived() {
                startActivity(new Intent(ScreenPreviewActvity.this, FailureActivity.class));
                ScreenPreviewActvity.this.finish();
            }
        };
        receiver = new NetReceiver(receiverListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(receiver, filter);  // 注册

        // The orientation command is sent once per creation, and its reply is ignored.
        initUpsideDown();
    }

    private void initUpsideDown() {
        // Every camera command in this file has this shape. Here both callbacks are empty, so a
        // rejected or failed request passes silently.
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "set");
        map.put("property", "UpsideDown");
        map.put("value", "Normal");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

    @Override
    public void initData() {
        // FileDownloader must be set up before doDownLoadWork calls FileDownloader.getImpl().
        FileDownloader.setup(this);
        // Pushes the phone's clock to the camera and then prepares the player.
        setTime();
        initPlayer();
    }

    private void initPlayer() {
        mSensorMode = "Videomode";
        mUIMode = "VIDEO";
        // The native player libraries must be loaded before onResume hands the view a stream.
        IjkMediaPlayer.loadLibrariesOnce(null);
        mVideoView.setAspectRatio(1);
    }

    @Override
    protected void onResume() {
        // Resets the retry counter shared by getRecording and checkRecording. Each gets at most
        // two extra status queries (statusRetries goes 0 to 1 to 2) after a reply without "OK".
        statusRetries = 0;
        // The status query is asynchronous. Until it answers, the buttons show the last state
        // cached in DrivingApplication, and the reply corrects them through
        // UpdateVideoButtonStatus.
        getRecording();
        if (DrivingApplication.getInstance().getRecord() == true) {
            UpdateVideoButtonStatus("Recording");
        } else {
            UpdateVideoButtonStatus("Standby");
        }

        instance.start(this);

        // The URI is set again on every resume because onPause released the player. The address is
        // rebuilt from the current camera IP each time.
        mVideoView.setVideoURI(Uri.parse(getRealTimeUrl()));
        mVideoView.start();
        mVideoView.requestFocus();

        super.onResume();
    }

    @Override
    protected void onPause() {
        instance.stop();

        // onPause stops and releases the player so the stream is not held in the background.
        // onResume must therefore rebuild it, not just call start.
        mVideoView.pause();
        mVideoView.stopPlayback();
        mVideoView.release(true);

        super.onPause();
    }

    //取消网络监听广播
    @Override
    protected void onDestroy() {
        // Both countdown timers are stopped here so that neither ticks against views of a
        // destroyed activity.
        this.unregisterReceiver(receiver);//注销广播
        mVideoView.stopPlayback();
        mVideoView.release(true);
        stopCountDown();
        stopCountDown2();
        super.onDestroy();
    }

    // 摄像头实时粗预览地址
    private String getRealTimeUrl() {
        // The result is an RTSP address on the camera IP with a fixed stream path. The IP is read
        // on every call, so a changed address takes effect at the next onResume.
        return "rtsp://" + BizUtil.getCameraIp(this) + "/" + "liveRTSP/av4";
    }

    @Override
    public void initEvent() {
        quan_ping_layout.setOnClickListener(this);
        me_layout.setOnClickListener(this);
        vedio_relayout.setOnClickListener(this);
        vedio_relayout2.setOnClickListener(this);
        rec_relayout.setOnClickListener(this);
        rec_relayout2.setOnClickListener(this);
        take_photo_relayout.setOnClickListener(this);
        take_photo_relayout2.setOnClickListener(this);
        back_layout.setOnClickListener(this);
    }

    private void setTime() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "set");
        map.put("property", "TimeSettings");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);//设置日期格式
        // The pattern yields six dash-separated fields: year, month, day, hour, minute and second.
        // replace swaps every dash for '$', giving year$month$day$hour$minute$second. Locale.CHINA
        // fixes the digit format, whatever the device locale is.
        String time = df.format(new Date(System.currentTimeMillis())).replace("-", "$");
        map.put("value", time);
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout: {//返回
                // In the fullscreen overlay, back only leaves fullscreen. It does not finish the
                // activity.
                setupUnFullScreen();
            }
            break;
            case R.id.vedio_relayout: {  //视频录制按钮
                // If the camera is already recording, the short clip starts at once. Otherwise
                // recording starts first, and isR lets checkRecording start the short clip when
                // the camera reports "Recording".
                if (IsVideoRecording()) {
                    initStartRecord();
                } else {
                    isR = true;
                    startVideo();
                }
            }
            break;
            case R.id.rec_relayout:{  //录制开关按钮
                isR = false; // the plain toggle never asks for a short clip
                startVideo();
            }
            break;
            case R.id.take_photo_relayout: {//照相按键
                // A single press both saves a local screenshot and sends a capture command to the
                // camera.
                takePhoto();//视频流抓图
            }
            break;
            case R.id.quan_ping_layout: { // 全屏切换
                if (mIsFullScreen) {
                    setupUnFullScreen();
                } else {
                    setupFullScreen();
                }
            }
            break;
            case R.id.me_layout: {//个人中心
                Intent intent = new Intent(this, PersonalCenterActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.vedio_relayout2: {  //视频录制第二个按钮
                // This is the same flow as vedio_relayout, for the copy of the button in the
                // fullscreen overlay.
                if (IsVideoRecording()) {
                    initStartRecord();
                } else {
                    isR = true;
                    startVideo();
                }
            }
            break;
    case R.id.rec_relayout2:{  //录制开关第二个按钮
        isR = false;
        startVideo();
    }
    break;
            case R.id.take_photo_relayout2: { //第二个拍照按键
                takePhoto();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back returns to the portrait layout and does nothing more.
        if (mIsFullScreen) {
            setupUnFullScreen();
        } else {
            super.onBackPressed();
            // After the activity finishes, the whole app process is ended, not just this screen.
            System.exit(0);
        }
    }

    private void setupFullScreen() {
        layout_top.setVisibility(View.GONE);
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Landscape is requested before the metrics are read. When the rotation then reaches
        // onConfigurationChanged, this method runs again and sizes the views from the metrics of
        // the new orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The layout, the video view and its surface frame are all sized to the whole display. The
        // button bar gets full height so it can overlay the picture.
        mVideoLayout.getLayoutParams().width = outMetrics.widthPixels;
        mVideoLayout.getLayoutParams().height = outMetrics.heightPixels;
        mVideoView.getLayoutParams().width = outMetrics.widthPixels;
        mVideoView.getLayoutParams().height = outMetrics.heightPixels;
        mSurfaceFrame.getLayoutParams().width = outMetrics.widthPixels;
        mSurfaceFrame.getLayoutParams().height = outMetrics.heightPixels;
        layout_button.getLayoutParams().height = outMetrics.heightPixels;
        mIsFullScreen = true;
        layout_button.setVisibility(View.VISIBLE);
        back_layout.setVisibility(View.VISIBLE); // setupUnFullScreen hides it
        hideActionBar();
    }

    private void setupUnFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // In portrait the video area spans the display width at a fixed height of 200 dp,
        // converted to pixels by ScreenUtil.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = ScreenUtil.dp2px(this, 200);
        mVideoLayout.getLayoutParams().width = (int) width;
        mVideoLayout.getLayoutParams().height = (int) height;
        mVideoView.getLayoutParams().width = (int) width;
        mVideoView.getLayoutParams().height = (int) height;
        mSurfaceFrame.getLayoutParams().width = (int) width;
        mSurfaceFrame.getLayoutParams().height = (int) height;
        layout_button.getLayoutParams().height = (int) height;
        // The overlay bar and its back button are hidden, and the top bar holds the controls
        // again.
        layout_button.setVisibility(View.GONE);
        back_layout.setVisibility(View.GONE);
        layout_top.setVisibility(View.VISIBLE);
        mIsFullScreen = false;
    }

    // 开始录制小录像
    private void initStartRecord() {
        // The dialog text is set now, but the dialog appears only after the camera accepts the
        // short-clip command in startLittleVedio.
        type_dialog.setText(getString(R.string.screen_preview_hint5));//正在录制小录像...
        startLittleVedio();
    }

    private void startVideo() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", FxUrl.ACTION_SET);
        map.put("property", "Video");
        map.put("value", "record");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    // The code treats "record" as a toggle. An OK while already recording means
                    // recording stopped, so Standby is set without a query. Otherwise
                    // checkRecording confirms that recording started.
                    if (response.body().contains("OK")) {
                        if (IsVideoRecording()) {
                            UpdateVideoButtonStatus("Standby");
                        } else {
                            checkRecording();
                        }
                    } else {
                        // A body containing "718" gets the label_sd_error message, and any other
                        // non-OK body gets the generic failure toast. A null body shows nothing.
                        if (response.body().contains("718"))
                            showToast(getString(R.string.label_sd_error));
                        else
                            showToast(getString(R.string.message_command_failed));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showToast(getString(R.string.message_command_failed));
            }
        });
    }

    private void checkRecording() {
        // The reset gives this check a fresh two retries through getRecording, even if the
        // onResume query used them up.
        statusRetries = 0;
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "get");
        map.put("property", "Camera.Preview.MJPEG.status.record");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response != null) {
                    if (response.body() != null && response.body().contains("OK")) {
                        // An OK reply without "Recording" leaves both the button state and isR
                        // unchanged.
                        if (response.body().contains("Recording")) {
                            UpdateVideoButtonStatus("Recording");
                            if(isR){
                                initStartRecord();
                                isR = false;
                            }
                        }


                    }else {
                        // A reply without "OK" falls back to getRecording, which handles both
                        // states and keeps counting on the same statusRetries.
                        if (statusRetries < 2) { //录制状态发生错误
                            statusRetries++;
                            getRecording();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }


    public boolean IsVideoRecording() {
        // Only the exact string "Recording" counts as recording. The initial empty value and
        // "Standby" do not.
        if (mRecordStatus.equals("Recording")) {
            return true;
        }
        return false;
    }

    public void UpdateVideoButtonStatus(String recordingStatus) {
        // Any value other than "Recording" is treated as Standby. Besides the icons and labels,
        // this writes the DrivingApplication flag that the next onResume reads, and it starts or
        // stops the blink timer. startCountDown2 cancels an earlier timer, so repeated Recording
        // updates do not stack.
        if (recordingStatus.equals("Recording")) {
            player_rec_tv.setVisibility(View.VISIBLE);
            mRecordStatus = "Recording";
            startCountDown2();
            DrivingApplication.getInstance().setRecord(true);
            rec_iv.setImageResource(R.drawable.tuiyuan_g);
            rec_iv2.setImageResource(R.drawable.tuiyuan_g);
            rec_tv.setText(getString(R.string.screen_preview_hint4));//关闭录制
            rec_tv2.setText(getString(R.string.screen_preview_hint4));//关闭录制
        } else {
            mRecordStatus = "Standby";
            player_rec_tv.setVisibility(View.GONE);
            stopCountDown2();
            DrivingApplication.getInstance().setRecord(false);
            rec_iv.setImageResource(R.drawable.tuiyuan_h);
            rec_iv2.setImageResource(R.drawable.tuiyuan_h);
            rec_tv.setText(getString(R.string.screen_preview_hint2));//录制
            rec_tv2.setText(getString(R.string.screen_preview_hint2));//录制
        }
    }


    private void initDialog() {
        dialog = new Dialog(this,
                R.style.Translucent_NoTitle1);
        View view = View.inflate(this, R.layout.progress_down_layout, null);
        // The dialog cannot be cancelled by back or by outside touches, so only code closes it.
        // That happens on download completion, error or warn, on listing failures, on a rejected
        // short clip and in deletePath.
        dialog.setCancelable(false);
        // 设置点击屏幕Progress Dialog不消失
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        // The countdown, with a max of dTime, and the download, with a max of total bytes, share
        // these two views one after the other.
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        type_dialog = (TextView) view.findViewById(R.id.type_dialog);
    }

    // 下载进度条
    private static final int delayMillis = 1000;
    /**
     * Length of the short-clip wait in seconds. It is also the progress bar's max during the wait.
     */
    private int dTime = 30;

    private void startCountDown() {
        // The earlier timer is cancelled before it is replaced, so only one short-clip countdown
        // ever runs.
        if (mCountDown != null)
            mCountDown.cancel();
        mCountDown = new CountDown(dTime * 1000, delayMillis);
        mCountDown.start();
    }

    private void stopCountDown() {
        if (mCountDown != null) {
            mCountDown.cancel();
            mCountDown = null;
        }
    }

    // 录制中标识闪烁
    private void startCountDown2() {
        if (yCountDown != null)
            yCountDown.cancel();
        yCountDown = new YCountDown(COUNTDOWN_TIME, delayMillis);
        yCountDown.start();
    }

    private void stopCountDown2() {
        if (yCountDown != null) {
            yCountDown.cancel();
            yCountDown = null;
        }
    }

    /**
     * Turns the remaining time into elapsed seconds for the progress bar. When the time is up, it
     * starts fetching the clip just recorded.
     */
    private class CountDown extends CountDownTimer {

        CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Worked example: with dTime 30, millisUntilFinished 27,400 gives 27, so the progress
            // is 30 - 27 = 3 of the max of 30.
            int time = (int) (millisUntilFinished / 1000);
            time = dTime - time;
            progressBar.setProgress(time);

        }

        @Override
        public void onFinish() {
            // The bar is reset before getShareView, and the download's connected callback then
            // sets the real byte total as max.
            progressBar.setMax(100);
            progressBar.setProgress(0);
            getShareView();
        }
    }

    /**
     * Blinks the recording label, flipping its visibility once per second while the camera
     * records.
     */
    private class YCountDown extends CountDownTimer {

        YCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (player_rec_tv.getVisibility() == View.VISIBLE) {
                player_rec_tv.setVisibility(View.GONE);
            } else {
                player_rec_tv.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onFinish() {
            // When the timer runs out, the label is left hidden.
            player_rec_tv.setVisibility(View.GONE);
        }
    }


    // 通过文件下载器下载视频到本地
    private void doDownLoadWork(String uri, String fileName) {
        URL mUrl = null;
        final File mFile;
        try {
            mUrl = new URL(uri);
            // The local file keeps the last path segment of the URL. For example, a URL ending in
            // "/a/clip.mov" is saved as "clip.mov" in the video cache folder, and a later clip
            // with the same name goes to the same path.
            String localName = new File(mUrl.getFile()).getName();
            mFile = new File(CommonCache.getVedioFolder(), localName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // For a malformed URL nothing is downloaded, and the method returns here.
            return;
        }
        type_dialog.setText(getString(R.string.screen_preview_hint6));//正在准备视频...
        FileDownloader.getImpl().create(uri)
                .setPath(mFile.getPath()).setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes,
                                   int totalBytes) {

            }

            @Override
            protected void connected(BaseDownloadTask task, String etag,
                                     boolean isContinue, int soFarBytes, int totalBytes) {
                // From here on the bar counts bytes, so the fill is soFarBytes over totalBytes.
                progressBar.setMax(totalBytes);
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes,
                                    int totalBytes) {
                progressBar.setProgress(soFarBytes);
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
            }

            @Override
            protected void retry(final BaseDownloadTask task,
                                 final Throwable ex, final int retryingTimes, final int soFarBytes) {
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                // The file is complete on disk at this point, so it is saved and shared. Then the
                // downloader service is unbound.
                downLoadFinished(mFile.getPath());
                FileDownloader.getImpl().unBindService();
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes,
                                  int totalBytes) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // Error and warn both close the dialog and unbind the service, with no save or
                // share.
                dialog.dismiss();
                FileDownloader.getImpl().unBindService();
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                dialog.dismiss();
                FileDownloader.getImpl().unBindService();
            }
        }).start();
    }

    // 下载完毕 保存下载数据到本地数据库并分享
    private void downLoadFinished(String path) {
        // The flag is set true here, while getPath sets it false.
        isSaveVideo = true;
        saveVideoDao(path);
        dialog.dismiss();
    }

    // 分享
    private void share(String url) {
        File file = new File(url);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));//传输图片或者文件 采用流的方式
        shareIntent.setType("video/*");   //分享文件
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_hint)));   //带标题的对话框
    }


    // 保存视频信息到本地数据库
    Dao<VideoBean, Integer> dao2;
    /**
     * This counter is shared by getRecording and checkRecording. onResume and checkRecording reset
     * it to 0, and each non-OK status reply raises it until it reaches 2.
     */
    int statusRetries;
    private void saveVideoDao(String path) {
        try {
            // The camera-side name is replaced with the local path, so the database row points at
            // the downloaded copy. share runs only if create succeeds, because any exception skips
            // the rest of the try block.
            videoBean.setName(path);
            dao2 = dbHelper.getVideoBeanDao();
            dao2.create(videoBean);
            share(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the camera's Share folder, at most 10 mov entries from index 0, and downloads the first
     * one listed: the camera lists newest first, so that is the clip just made.
     */
    private void getShareView() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "dir");
        map.put("property", "Share");
        map.put("format", "mov");
        map.put("count", "10");
        map.put("from", "0");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response != null) {

                    String pathXml = response.body();
                    // The XML reply becomes JSON whose "Share" object holds "amount" as a string,
                    // together with the "file" entries.
                    String pathJSONArray = BizUtil.xml2JSON(pathXml);
                    try {
                        JSONObject jsonObject = new JSONObject(pathJSONArray);
                        JSONObject shareObject = jsonObject
                                .getJSONObject("Share");
                        String amount = shareObject.getString("amount");
                        // The string "0" means no clip was listed, so the dialog closes with
                        // nothing downloaded.
                        if (amount.equals("0")) {
                            dialog.dismiss();
                            return;
                        } else {
                            JSONObject mJSONObject = null;
                            // With one entry, "file" arrives as a single object; with more, as an
                            // array whose first (newest) element is used. "0" only dismisses the dialog.
                            if (amount.equals("1")) {
                                mJSONObject = shareObject
                                        .getJSONObject("file");
                            } else {
                                JSONArray mJSONArray = shareObject
                                        .getJSONArray("file");
                                mJSONObject = mJSONArray
                                        .getJSONObject(0);
                            }
                            JSONObject jsonObject2 = null;

                            String ip = BizUtil
                                    .getCameraIp(ScreenPreviewActvity.this);
                            // With no camera IP no URL can be built, so the dialog closes.
                            if (!TextUtils.isEmpty(ip)) {
                                // The entry name is appended straight after the IP with no
                                // separator added, so it must already begin with its own path.
                                String uri = "http://" + ip
                                        + mJSONObject.getString("name");
                                // 获得videoBean
                                videoBean = new VideoBean();
                                videoBean.setName(mJSONObject
                                        .getString("name"));
                                videoBean.setAttr(mJSONObject
                                        .getString("attr"));
                                videoBean.setTime(mJSONObject
                                        .getString("time"));
                                videoBean.setSize(mJSONObject
                                        .getString("size"));

                                // If an entry has no "format" object, the format fields fall back
                                // to "0", "30" and "1920x1080", so the bean is still complete.
                                try {
                                    jsonObject2 = mJSONObject
                                            .getJSONObject("format");
                                    videoBean.setFtime(jsonObject2
                                            .getString("time"));
                                    videoBean.setFfps(jsonObject2
                                            .getString("fps"));
                                    videoBean.setFsize(jsonObject2
                                            .getString("size"));
                                    } catch (Exception e) {
                                    e.printStackTrace();
                                    videoBean.setFtime("0");
                                    videoBean.setFfps("30");
                                    videoBean.setFsize("1920x1080");                                }

                                // The dialog stays open, and the download now drives its text and
                                // progress.
                                doDownLoadWork(uri,
                                        mJSONObject.getString("name"));
                            } else {
                                dialog.dismiss();
                            }
                        }
                    } catch (JSONException e) {
                        // Any missing key or mismatch between an object and an array ends up here
                        // and closes the dialog.
                        dialog.dismiss();
                        e.printStackTrace();
                    }

                } else {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Debug.d(TAG, t.toString());
                dialog.dismiss();
            }
        });
    }

    private void getPath() {
        // The DCIM listing of up to 10,000 mov entries from index 0 is read, and the last one
        // listed is downloaded the same way as in getShareView.
        isSaveVideo = false;
        type_dialog.setText(getString(R.string.screen_preview_hint6));//正在准备视频...
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "dir");
        map.put("property", "DCIM");
        map.put("format", "mov");
        map.put("count", "10000");
        map.put("from", "0");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {

                    String str = response.body();
                    String dcimJSONArray = BizUtil.xml2JSON(str);
                    try {
                        JSONObject jsonObject = new JSONObject(dcimJSONArray);
                        JSONObject objectDCIM = jsonObject.getJSONObject("DCIM");
                        String amount = objectDCIM.getString("amount");
                        JSONObject mJSONObject = null;
                        if (amount.equals("1")) {
                            mJSONObject = objectDCIM.getJSONObject("file"); // 返回1时，file不为jsonarray，所以在这个地方进行判断
                        } else {
                            JSONArray fileArray = objectDCIM.getJSONArray("file"); // 返回大于1时，file为jsonarray
                            mJSONObject = fileArray.getJSONObject(fileArray.length() - 1); // 取最后一个
                        }

                        videoBean = new VideoBean();
                        videoBean.setName(mJSONObject.getString("name"));
                        videoBean.setAttr(mJSONObject.getString("attr"));
                        videoBean.setTime(mJSONObject.getString("time"));
                        videoBean.setSize(mJSONObject.getString("size"));
                        JSONObject jsonObject2 = null;
                        try {
                            jsonObject2 = mJSONObject.getJSONObject("format");
                            videoBean.setFtime(jsonObject2.getString("time"));
                            videoBean.setFfps(jsonObject2.getString("fps"));
                            videoBean.setFsize(jsonObject2.getString("size"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            videoBean.setFtime("0");
                            videoBean.setFfps("30");
                            videoBean.setFsize("1920x1080");
                        }

                        String ip = BizUtil.getCameraIp(ScreenPreviewActvity.this);
                        // The name is appended directly after the IP, as in getShareView.
                        String uri = "http://" + ip + mJSONObject.getString("name");
                        doDownLoadWork(uri, mJSONObject.getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }

                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showToast(getString(R.string.message_command_failed));
                dialog.dismiss();
            }
        });
    }


    private void deletePath(String path) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "del");
        // The property carries the camera path of the file to delete.
        map.put("property", path);
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Any reply closes the dialog before its body is checked. Success is only logged.
                dialog.dismiss();
                if (response != null) {
                    if (response.body() != null) {
                        if (response.body().contains("OK") ) {
                            Debug.d(TAG, "delete ok");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });

    }

    private void takePhoto() {
        // The image view is looked up again on each press.
        imageView = (ImageView) findViewById(R.id.image);
        takePhotoLocal();
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "set");
        map.put("property", "Video");
        map.put("value", "capture");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The capture command's reply is checked, but nothing is done with the result.
                if (response != null && response.body() != null && response.body().contains("OK")) {
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    // 本地截屏
    private void takePhotoLocal() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {//需要5.0之后的系统权限
            // The button bar is hidden so it is not in the screenshot. It is shown again, once
            // the shot is done or declined, only in fullscreen, since portrait keeps it GONE.
            layout_button.setVisibility(View.GONE);
            //获取MediaProjectionManager
            MediaProjectionManager mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // Request code 100 links this screen-capture permission prompt to the matching case in
            // onActivityResult.
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 100);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK && data != null) {
                    // Shotter gets the projection grant and the fullscreen state. Its onFinish
                    // hands back a frame name string that shotView records.
                    Shotter shotter = new Shotter(ScreenPreviewActvity.this, data);
                    shotter.startScreenShot(mIsFullScreen, new Shotter.OnShotListener() {
                        @Override
                        public void onFinish(String currentFrame) {
                            shotView(currentFrame);
                            showToast(getString(R.string.message_command_succeed));
                            if (mIsFullScreen) {
                                layout_button.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else if (mIsFullScreen) {
                    layout_button.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }


    // 加载摄像头最新的照片
    private void savePicToLocal() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "dir");
        map.put("property", "Photo");
        // Lists the "Photo" folder from index 1 and loads the last entry listed into a Glide
        // bitmap target.
        map.put("format", "all");
        map.put("count", "100000");
        map.put("from", "1");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {

                    String metadateJSONAray = BizUtil.xml2JSON(response.body());
                    try {
                        JSONObject jsonObject = new JSONObject(metadateJSONAray);
                        JSONObject objectSubMenu = jsonObject.getJSONObject("Photo");
                        JSONArray fileArray = objectSubMenu.getJSONArray("file");
                        // getJSONArray is used directly here, with no single-object case as in
                        // getShareView and getPath.
                        JSONObject mObject = fileArray.getJSONObject(fileArray.length() - 1);
                        String uri = "http://" + BizUtil.getCameraIp(ScreenPreviewActvity.this) + mObject.getString("name");

                        Glide.with(ScreenPreviewActvity.this).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                                                                                            @Override
                                                                                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                                                            }
                                                                                        }
                        );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    private void shotView(String currentFrame) {
        // The row stores the frame string from Shotter and the current time as "yyyy-MM-dd
        // HH:mm:ss" in the default locale.
        Long currentTime = System.currentTimeMillis();
        ImgBean imgBean = new ImgBean();
        imgBean.setName(currentFrame);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(new Date(currentTime));
        imgBean.setTime(date);
        try {//将数据存在数据库当中
            // A failed insert is only printed, so the caller's success toast still shows.
            DBHelper.getInstance().getImgBeanDao().create(imgBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //小录像录制
    private void startLittleVedio() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "set");
        map.put("property", "Video");
        // "rec_short" asks the camera for a short clip. The phone then waits dTime seconds before
        // it lists and downloads the clip.
        map.put("value", "rec_short");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response != null) {
                    if (response.body() != null && response.body().contains("OK")) {
                        Debug.d(TAG, "startLittleVedio ok");
                        // The dialog appears only after the camera accepts. Setting the max to
                        // dTime makes CountDown's elapsed seconds fill the bar exactly.
                        dialog.show();
                        progressBar.setMax(dTime);
                        progressBar.setProgress(0);
                        startCountDown();

                    } else {
                        // A non-OK body closes the dialog. A null body leaves things as they are.
                        dialog.dismiss();
                    }
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                dialog.dismiss();
            }
        });
    }

    //获取摄像头是否正在录制
    private void getRecording() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "get");
        map.put("property", "Camera.Preview.MJPEG.status.record");
        FxNetClient<String> client = new FxNetClient<String>(this);
        Call<String> call = client.manageVideo(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response != null) {
                    if (response.body() != null && response.body().contains("OK")) {
                        // Only "Standby" means idle, so any other OK reply is shown as Recording.
                        if (response.body().contains("Standby")) {
                            UpdateVideoButtonStatus("Standby");
                        } else {
                            UpdateVideoButtonStatus("Recording");
                        }
                    } else if(statusRetries < 2){ //录制状态发生错误
                        statusRetries++;
                        getRecording();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout follows the orientation reported by the ScreenSwitchUtils instance, not
        // newConfig. A change to portrait restores the normal layout, and any other orientation
        // goes fullscreen.
        if (instance.isPortrait()) {
            setupUnFullScreen();
        } else {
            setupFullScreen();
        }

    }
}
