/*
 * Plays one video from a list passed in the launching intent, either streamed from the camera over
 * HTTP or read from a local path, and lets the user step to neighbouring items, delete,
 * screenshot, share or download the current one. initView copies the serialized list into
 * VideoBean objects and picks the start index, then initData builds both dialogs, opens the video
 * DAO and starts playback through initVideoView. The fields position, videoBean and mPlayUrl are
 * shared state: the previous and next buttons rewrite them, and the delete, share and download
 * actions read them. Deleting goes to the camera by request or to the local database, then hands
 * the removed index back as the result and finishes. A screenshot needs the storage permission,
 * then the user's screen-capture consent, and is then stored as an ImgBean row.
 */
package com.dalrevio.giinii.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.base.CommonCache;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.entity.VideoBean;
import com.dalrevio.giinii.entity.VideoBeanList;
import com.dalrevio.giinii.entity.VideoBeanTemp;
import com.dalrevio.giinii.util.BizUtil;
import com.dalrevio.giinii.util.DBHelper;
import com.dalrevio.giinii.util.ScreenUtil;
import com.dalrevio.giinii.util.Shotter;
import com.frank.ijkvideoplayer.widget.media.IjkVideoStreamBean;
import com.frank.ijkvideoplayer.widget.media.IjkVideoView;
import com.j256.ormlite.dao.Dao;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import core.net.FxNetClient;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 使用IjkVideoView播放视频
 *
 */
public class VideoPlayActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Set to null by onDestroy and onBackPressed, so the handler checks for null before using it.
     */
    IjkVideoView mVideoView;
    /**
     * Passed to Shotter to pick the capture mode; while true, onBackPressed ignores the back key.
     */
    private boolean mIsFullScreen = false;
    private List<VideoBean> listBean;
    private String mPlayUrl;
    /**
     * mIntoSeek, mSeek and mIsFastFinish are read in onTouchEvent: when the finger lifts, a
     * pending fast seek jumps to mSeek and the flag is cleared.
     */
    private boolean mIntoSeek = false;
    private long mSeek = 0;
    private boolean mIsFastFinish = false;
    /**
     * Index of videoBean in listBean; the previous and next handlers keep it between 0 and size -
     * 1.
     */
    private int position;
    private ProgressBar progressBar;
    /**
     * Boxed flag that stays null until a download click sets it to false; completed() unboxes it,
     * so it must be assigned before any download finishes.
     */
    private Boolean isSaveVideo;
    public Dialog dialog;
    private TextView type_dialog;
    /**
     * Chooses how a bean's name is read: as a local file path when true, or as a path on the
     * camera that is appended to its address when false.
     */
    private boolean isLocal;
    DBHelper dbHelper=DBHelper.getInstance();
    /**
     * dao holds screenshot rows and dao2 holds video rows; dao2 stays null if opening it fails in
     * initData.
     */
    Dao<ImgBean,Integer>dao;
    Dao<VideoBean,Integer>dao2;
    ImageView delete,shot_img;
    private Dialog deleteDialog;
    private VideoBean videoBean;
    /**
     * Written to the database in onPause when it is not empty.
     */
    private List<ImgBean> imgBeanList;//将截图保存在本地
    /**
     * Message codes for mHandler; HIDE_TIME is the control bar hide delay in milliseconds (5 *
     * 1000 = 5000).
     */
    public static final int UPDATE_PLAY_TIME = 0x01;
    public static final int HIDE_CONTROL_BAR = 0x02;
    public static final int SHOW_CENTER_CONTROL = 0x03;
    public static final int HIDE_TIME = 5*1000;

    @Override
    public void initView() {
        setContentView(R.layout.activity_video_play3);
        mVideoView = (IjkVideoView) findViewById(R.id.videoview1);
        delete = (ImageView) findViewById(R.id.delete);
        shot_img = (ImageView) findViewById(R.id.shot_img);
        // The caller must supply this extra; a missing list fails on the getList call below.
        VideoBeanList vbl= (VideoBeanList) getIntent().getSerializableExtra("list");
        listBean=new ArrayList<VideoBean>();
        List<VideoBeanTemp>tempList=vbl.getList();
        // Rebuilds each entry field by field as a VideoBean, the type the DAO and the rest of the
        // activity work with.
        for (int i=0;i<tempList.size();i++){
            VideoBeanTemp bean=tempList.get(i);
            VideoBean temp=new VideoBean();
            temp.setName(bean.getName());
            temp.setAttr(bean.getAttr());
            temp.setTime(bean.getTime());
            temp.setSize(bean.getSize());
            temp.setFtime(bean.getFtime());
            temp.setFfps(bean.getFfps());
            temp.setFsize(bean.getFsize());
            listBean.add(temp);
        }
        // The start index defaults to 0; get throws if it lies outside the list, including when
        // the list is empty.
        position=getIntent().getIntExtra("position",0);
        videoBean=listBean.get(position);
        isLocal = getIntent().getBooleanExtra("isLocal",false);

        // For a camera file the name is appended straight after the camera address, so it is
        // expected to carry its own leading path.
        if (!isLocal)
            mPlayUrl="http://" + BizUtil.getCameraIp(VideoPlayActivity.this)+ videoBean.getName();
        else
            mPlayUrl=videoBean.getName();
        // The title is the last "/" segment of the URL, e.g. a name "/a/b.mp4" gives "b.mp4".
        configActionBar(getTitle(mPlayUrl));
        // Must run before FileDownloader.getImpl() is used in doDownLoadWork.
        FileDownloader.setup(this);//初始化下载控件

    }

    @Override
    public void initData() {
        // initdialog builds the delete confirmation and initDialog builds the download progress
        // dialog; both must exist before their buttons can be pressed.
        initdialog();
        initDialog();
        imgBeanList=new ArrayList<>();
        ScreenUtil.getScreenWidth(this);
        try {
            // On failure dao2 stays null, and a later local delete falls into its catch block.
            dao2=dbHelper.getVideoBeanDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        initVideoView();
    }

    /**
     * Called at start-up and after each previous or next step; it recomputes mPlayUrl from the
     * current videoBean and hands the player a one-element stream list.
     */
    private void initVideoView() {

        List<IjkVideoStreamBean>ijkVideoStreamBeanList=new ArrayList<IjkVideoStreamBean>();

        IjkVideoStreamBean stream=new IjkVideoStreamBean();
        if (videoBean!=null){
            if (!isLocal)
                mPlayUrl="http://" + BizUtil.getCameraIp(VideoPlayActivity.this)+ videoBean.getName();
            else
                mPlayUrl=videoBean.getName();
        }
        stream.setUri(mPlayUrl);
        // Marks the stream as on-demand rather than live.
        stream.setLive(false);
        ijkVideoStreamBeanList.add(stream);
        mVideoView.setVideoStream(ijkVideoStreamBeanList);
        mVideoView.setAccelerometerEnable(true);//自动切换屏幕
        mVideoView.startFromLastPosition();



    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.requestFocus();
    }


    int pausedPosition;

    /**
     * Saves queued screenshots, then pauses the player only if it is playing and records where it
     * stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveImgDao();
        if (mVideoView!=null){
            if(mVideoView.isPlaying()){
                mVideoView.togglePause();
                pausedPosition=mVideoView.getCurrentPosition();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            // Stops before releasing; nulling the field makes later null checks skip the player.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView = null;
        }
    }
    private void saveImgDao() {
        // create with a collection inserts every queued bean in one call.
        if(imgBeanList.size()!=0){
            try {
                dao=dbHelper.getImgBeanDao();
                dao.create(imgBeanList);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The share flag picks the action taken once storage write access is available: sharing the
     * file or taking a screenshot.
     */
    private void checkPermission(final boolean share) {
        AndPermission.with(this)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        AndPermission.rationaleDialog(VideoPlayActivity.this, rationale).show();
                    }
                })
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        if (share){
                            share();
                        }else{
                            shotView();

                        }
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // The library can report failure even when the permission is held, so it
                        // is checked again here; if it is really denied, nothing happens.
                        if (AndPermission.hasPermission(VideoPlayActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (share){
                                share();
                            }else{
                                shotView();
                            }
                        }

                    }
                })
                .start();

    }

    /**
     * Only works on API 21 and later, where MediaProjection exists; on older versions the click
     * does nothing. The controls are hidden first so they don't appear in the capture.
     */
    private void shotView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mVideoView.setrControllerContainerVisible(View.GONE);

            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = projectionManager.createScreenCaptureIntent();
            // Request code 100 routes the user's consent back to onActivityResult.
            startActivityForResult(permissionIntent, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 100:
                // If the user refuses consent or no data comes back, no capture is taken.
                if (resultCode == RESULT_OK && data != null) {
                    Shotter shotter = new Shotter(this, data);
                    shotter.setPlayView(true);
                    // On finish the shot is stored as a row, a toast is shown, and togglePause
                    // plus requestFocus restore the player.
                    shotter.startScreenShot(mIsFullScreen, new Shotter.OnShotListener() {

                        @Override
                        public void onFinish(String path) {
                            shotView(path);
                            showToast(getString(R.string.message_command_succeed));
                            mVideoView.togglePause();

                            mVideoView.requestFocus();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Stores the captured file path straight into the database with the current time, formatted as
     * yyyy-MM-dd HH:mm:ss in the device's default time zone.
     */
    private void shotView(String currentFrame) {
        Long time=System.currentTimeMillis();
        ImgBean imgBean=new ImgBean();
        imgBean.setName(currentFrame);
        String imageDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
        imgBean.setTime(imageDate);
        try {
            DBHelper.getInstance().getImgBeanDao().create(imgBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onClick(View view) {
        // The fullscreen case removes any pending HIDE_CONTROL_BAR message and posts a new one
        // HIDE_TIME ms later, but only while playing.
        switch (view.getId()){
            case R.id.delete:
                deleteDialog.show();
                break;
            case R.id.shot_img:
                checkPermission(false);
                break;
            case R.id.iv_is_fullscreen:
                if (mVideoView.isPlaying()){
                    mHandler.removeMessages(HIDE_CONTROL_BAR);
                    mHandler.sendEmptyMessageDelayed(HIDE_CONTROL_BAR,HIDE_TIME);
                }
                break;
        }
    }
    /**
     * The dialog can be dismissed by Cancel, Back or an outside touch; Confirm starts deleteVideo
     * and leaves the dialog open until that finishes.
     */
    private void initdialog() {
        deleteDialog = new Dialog(this, R.style.Translucent_NoTitle1);
        View view = View.inflate(this, R.layout.dialog_delete_hint, null);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView confirm = (TextView) view.findViewById(R.id.confirm);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setContentView(view);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteVideo();
            }
        });
    }

    /**
     * Removes the item from this copy of the list and returns its index as the result, so the
     * caller can drop the same entry before the activity closes.
     */
    private void deleteAfter() {
        showToast(getString(R.string.delete_hint));
        deleteDialog.dismiss();
        listBean.remove(position);
        Intent intent=new Intent();
        intent.putExtra("position",position);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void deleteVideo() {
        // An "http" URL means the file lives on the camera and is deleted by request; any other
        // URL means a local file tracked in the database.
        if (mPlayUrl.startsWith("http")){
            Map<String, String> map = new HashMap<>();
            map.put("action", "del");
            // For example, the name "/a/b.mp4" is sent as "$a$b.mp4".
            map.put("property", videoBean.getName().replace("/","$"));//路径分隔符以"$"代替
            Call<String> call = new FxNetClient<>(this).manageVideo(map);
            call.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only a body containing "OK" counts as success; a null body shows nothing and
                    // leaves the dialog open.
                    if (response.body() != null) {
                        if (response.body().contains("OK")) {
                            deleteAfter();
                        } else {
                            showToast(getString(R.string.message_command_failed));

                        }
                    }
                }
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    showToast(getString(R.string.message_command_failed));
                }


            });

        }else{
            try {

                String name=videoBean.getName();
                // Only the first row matching the name is deleted, and deleteAfter runs even if no
                // row matched; any exception, including a null dao2, just closes the dialog and
                // the activity stays open.
                List<VideoBean> videoBeanList=dao2.queryForEq("name", name);
                if(videoBeanList.size()>0){
                    dao2.delete(videoBeanList.get(0));
                }
                deleteAfter();
            } catch (Exception e) {
                e.printStackTrace();
                deleteDialog.dismiss();

            }




        }

    }

    /**
     * Splits on "/" and returns the last piece, e.g. "x/y/z.mp4" gives "z.mp4".
     */
    private String  getTitle(String mPlayUrl) {
        String[]str=mPlayUrl.split("/");
        return str[str.length-1];
    }

    @Override
    public void initEvent() {
        // Sharing is offered only for local files, because share() treats the name as a file path.
        if (isLocal)
            setShareClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermission(true);
                }
            });
        mVideoView.getNext_iv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward only if a next item exists; initVideoView then rebuilds the stream
                // from the new videoBean.
                if(position<listBean.size()-1){
                    position=position+1;
                    videoBean=listBean.get(position);
                    initVideoView();
                }
            }
        });
        mVideoView.getNext_up_iv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back only if position is above 0.
                if(position>0){
                    position=position-1;
                    videoBean=listBean.get(position);
                    initVideoView();

                }


            }
        });
        delete.setOnClickListener(this);
        shot_img.setOnClickListener(this);
        // Checked once here against the starting URL, so the download button exists only when the
        // activity opens a camera video.
        if (mPlayUrl.startsWith("http")){
            setDownClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the flag so this download is saved once; playback pauses now and
                    // resumes in completed, error or warn.
                    isSaveVideo=false;
                    mVideoView.togglePause();
                    doDownLoadWork(mPlayUrl);
                }
            });
        }
    }

    private void share() {
        // The name is used as a local path, which holds because this action is only set up when
        // isLocal is true.
        String videoPath = videoBean.getName();
        File file = new File(videoPath);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        shareIntent.setType("video/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_hint)));
    }
    private void initDialog() {
        dialog = new Dialog(this, R.style.Translucent_NoTitle1);
        View view = View.inflate(this,R.layout.progress_down_layout, null);
        // Cannot be cancelled by the user; only the download listener callbacks close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        type_dialog = (TextView) view.findViewById(R.id.type_dialog);
        type_dialog.setText(getString(R.string.screen_preview_hint6));
    }
    /**
     * The target file is the last path segment of the URL placed in the app's video folder; a
     * malformed URL returns before any download is created.
     */
    private void doDownLoadWork(String path) {
        dialog.show();
        URL mUrl;
        File mFile;
        try {
            mUrl = new URL(path);
            String fileName = new File(mUrl.getFile()).getName();
            mFile = new File(CommonCache.getVedioFolder(), fileName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        // The task downloads to mFile and retries up to 5 times before error is reported.
        FileDownloader.getImpl().create(path)
                .setPath(mFile.getPath())
                .setAutoRetryTimes(5)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        // The bar's maximum is the total size in bytes, so progress below can pass
                        // the byte count as it is.
                        progressBar.setMax(totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        progressBar.setProgress(soFarBytes);
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {

                    }

                    @Override
                    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        dialog.dismiss();
                        mVideoView.start();
                        // completed can fire again for the same task, so the row is inserted only
                        // once per click.
                        if (!isSaveVideo) {//防止重复保存
                            saveVideoDao();
                            isSaveVideo = true;
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        dialog.dismiss();
                        mVideoView.start();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        dialog.dismiss();
                        mVideoView.start();
                    }
                }).start();
    }
    private void saveVideoDao() {
        try {
            // Builds the same file path that doDownLoadWork wrote to, e.g. URL path "/x/y.mp4"
            // gives "y.mp4" in the video folder, so the row points at the downloaded file.
            URL mUrl = new URL(mPlayUrl);
            String fileName = new File(mUrl.getFile()).getName();
            File mFile = new File(CommonCache.getVedioFolder(), fileName);
            // Inserts the bean as a new local video row under the downloaded file's local path;
            // the player keeps the camera name, so delete and playback still reach the camera.
            String cameraName = videoBean.getName();
            videoBean.setName(mFile.getPath());
            dao2=dbHelper.getVideoBeanDao();
            dao2.create(videoBean);
            videoBean.setName(cameraName);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A seek staged while dragging is applied once, when the finger lifts, and only if the
        // fast-seek flag is set.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mIntoSeek = false;
            if (mIsFastFinish) {
                mVideoView.seekTo((int) mSeek);
                mIsFastFinish = false;
            }
        }
        return super.onTouchEvent(event);
    }
    @Override
    public void onBackPressed() {
        // While in full screen the back key is swallowed; otherwise the player is released before
        // leaving.
        if (!mIsFullScreen) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
                mVideoView.release(true);
                mVideoView = null;
            }
            super.onBackPressed();
        }

    }



    /**
     * Created on the main thread, so messages run there; only UPDATE_PLAY_TIME has a case, and it
     * just returns if the player is already gone.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case UPDATE_PLAY_TIME:
                {
                    if(mVideoView == null)
                    {
                        return;
                    }
                    break;
                }

            }
        }
    };
}
