/*
 * Shows the pictures passed in the intent as picList in a full-screen pager, in one of two modes
 * chosen by isLoad. In camera mode (0), each name is loaded relative to the camera's http address,
 * and the picture can be downloaded or deleted on the camera. In local mode, names are local file
 * paths with ImgBean rows in the database, and delete removes the row. picPathList and
 * popImageViews stay index-aligned, and picPosition follows the page in view through page changes,
 * delete and share. Deleting drops the entry from both lists and steps back one page, and leaving
 * the screen returns the remaining list as the result.
 */
package com.dalrevio.giinii.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.base.CommonCache;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.util.BizUtil;
import com.dalrevio.giinii.util.DBHelper;
import com.dalrevio.giinii.util.ImageLoad;
import com.dalrevio.giinii.util.ScreenSwitchUtils;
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
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowImagesActivity extends BaseActivity {
    private static final String TAG = "ShowImagesActivity";
    private ImageView imageView;
    /**
     * Index of the page in view; set from the intent, then by page changes, by the delete and
     * share handlers and by deleteAfter.
     */
    private int picPosition;
    private ViewPager picViewpager;
    private ArrayList<ImgBean> picPathList;
    /**
     * One ImageView per entry of picPathList at the same index; when the list is empty it holds a
     * single blank view so the pager still has a page.
     */
    private List<ImageView> popImageViews;
    private TextView popTitleTv;
    private Boolean popTitleTv_Show = true;
    private PicPagerAdapter popAdapter;
    private int picInt;
    private String url_head;
    private Dao<ImgBean, Integer> dao;
    /**
     * Mode from the intent: 0 means pictures live on the camera and names are URL paths; any other
     * value means names are local file paths.
     */
    private int isLoad;

    private ScreenSwitchUtils instance;
    private RelativeLayout layoutActionBar;
    private TextView deleteTv;
    private DBHelper dbHelper = DBHelper.getInstance();
    private boolean isDelete;
    /**
     * Set to true in landscape and false in portrait by onConfigurationChanged.
     */
    boolean isFull;
    private Dialog deleteDialog;
    private TextView cancel, confirm;
    /**
     * Taken from the intent and returned unchanged in the result of onBackPressed.
     */
    private int postionParent;

    private void initdialog() {
        deleteDialog = new Dialog(this, R.style.Translucent_NoTitle1);
        View view = View.inflate(this,
                R.layout.dialog_delete_hint, null);
        cancel = (TextView) view.findViewById(R.id.cancel);
        confirm = (TextView) view.findViewById(R.id.confirm);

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
                // In camera mode the removal waits for the camera's reply, and the dialog closes
                // only when that reply contains OK.
                if (isLoad == 0) {
                    delete(picPathList.get(picPosition).getName());
                } else {
                    try {
                        String name = picPathList.get(picPosition).getName();
                        // Only the first row with this name is removed, and the page is dropped
                        // even if no row matched.
                        List<ImgBean> imgBeanList = dao.queryForEq("name", name);
                        if (imgBeanList.size() > 0) {
                            dao.delete(imgBeanList.get(0));
                        }
                        deleteAfter();
                        deleteDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getString(R.string.message_command_failed));
                    }

                }

            }
        });
    }

    @Override
    public void initView() {
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pop_homepage_goods_pic);
        picViewpager = (ViewPager) findViewById(R.id.shop_detail_pic_vp);
        popTitleTv = (TextView) findViewById(R.id.shop_detail_textview);
        popTitleTv.setVisibility(View.GONE);
        deleteTv = (TextView) findViewById(R.id.shop_detail_delete);
        popAdapter = new PicPagerAdapter();


        instance = ScreenSwitchUtils.init(getApplicationContext());
        layoutActionBar = (RelativeLayout) findViewById(R.id.layout_actionbar);
        // FileDownloader is set up here, before downLoad calls getImpl.
        FileDownloader.setup(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation tracking runs only while the activity is in the foreground; onPause stops
        // it.
        instance.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance.stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the action bar layout and the action bar, while portrait shows the
        // action bar again. Both keep FIT_CENTER, and notifyDataSetChanged rebuilds every page
        // because getItemPosition returns POSITION_NONE.
        if (instance.isPortrait()) {
            isFull = false;
            setupUnFullScreen();
        } else {
            isFull = true;
            setupFullScreen();
        }
    }

    private void setupFullScreen() {
        layoutActionBar.setVisibility(View.GONE);
        hideActionBar();
        for (ImageView popImageView : popImageViews) {
            popImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        popAdapter.notifyDataSetChanged();
    }

    private void setupUnFullScreen() {
        showActionBar();
        for (ImageView popImageView : popImageViews) {
            popImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        popAdapter.notifyDataSetChanged();
    }

    private void resetPosition() {
        if (isLoad == 0) {
            ImageLoad.getcompleteImage(this, url_head + picPathList.get(picPosition).getName(), popImageViews.get(picPosition), R.drawable.tuceng1, R.drawable.tuceng1);
        } else {
            ImageLoad.getImage(this, picPathList.get(picPosition).getName(), popImageViews.get(picPosition));

        }
    }

    @Override
    public void initData() {
        initdialog();
        picPathList = new ArrayList<>();
        popImageViews = new ArrayList<>();

        // Replaces the empty list created above. The intent must carry picList, and picPosition
        // must be a valid index into it unless it is empty.
        picPathList = getIntent().getParcelableArrayListExtra("picList");
        picPosition = getIntent().getIntExtra("picPosition", 0);
        postionParent = getIntent().getIntExtra("postionParent", 0);
        isLoad = getIntent().getIntExtra("isLoad", 0);
        if (isLoad == 0) {
            url_head = "http://" + BizUtil.getCameraIp(this);
        } else {
            // A failure to open the database is only logged and leaves dao null.
            try {
                dao = dbHelper.getImgBeanDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        isDelete = getIntent().getBooleanExtra("isDelete", false);
        popTitleTv_Show = getIntent().getBooleanExtra("tv_show", true);
        picInt = R.drawable.tuceng1;

        if (isDelete) {
            deleteTv.setVisibility(View.VISIBLE);
        } else {
            deleteTv.setVisibility(View.GONE);
        }
        // With no pictures the single blank page makes the counter read 1/1.
        if (picPathList.size() == 0) {
            ImageView iv = new ImageView(getApplicationContext());
            popImageViews.add(iv);
        }
        for (int i = 0; i < picPathList.size(); i++) {
            ImageView iv = new ImageView(getApplicationContext());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            popImageViews.add(iv);
        }

        popAdapter = new PicPagerAdapter();
        picViewpager.setAdapter(popAdapter);
        picViewpager.setOnPageChangeListener(new PopPageChangeListener());
        picViewpager.setCurrentItem(picPosition);
        // The counter is 1-based: position 2 of 5 pictures reads 3/5.
        popTitleTv.setText(String.valueOf(picPosition + 1) + "/" + String.valueOf(popImageViews.size()));
        // An empty list gives an empty title instead of reading entry 0.
        configActionBar(picPathList.size() == 0 ? "" : getTitle(picPathList.get(picPosition).getName()));
    }

    /**
     * Camera names keep the text after the first '-', so /DCIM/CAM-A.JPG gives A.JPG, and a name
     * without '-' is kept whole because indexOf returns -1. Local paths keep their last segment,
     * so /sdcard/x/A.jpg gives A.jpg.
     */
    private String getTitle(String mPlayUrl) {
        String title;
        if (isLoad == 0) {
            title = getBarTitle(mPlayUrl);
        } else {
            String[] str = mPlayUrl.split("/");
            title = str[str.length - 1];
        }
        return title;
    }

    private String getBarTitle(String title) {
        return title.substring(title.indexOf("-") + 1);
    }

    @Override
    public void initEvent() {
        setDeleteClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager's current item is read again so confirm acts on the picture now in
                // view.
                picPosition = picViewpager.getCurrentItem();
                deleteDialog.show();
            }
        });

        // Download is wired only in camera mode, and share only when isLoad is exactly 1.
        if (isLoad == 0) {
            setDownClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = picViewpager.getCurrentItem();
                    downLoad(position);
                }
            });
        }
        if (isLoad == 1) {
            setShareClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermission();
                }
            });
        }


    }

    /**
     * The file is saved in the folder from CommonCache.getImageShottFolder under the last segment
     * of the URL path, so /DCIM/A.JPG is saved as A.JPG. A malformed URL ends the download
     * silently, and a failing transfer gets up to five automatic retries.
     */
    private void downLoad(int position) {
        String path = "http://" + BizUtil.getCameraIp(this) + picPathList.get(position).getName();
        final File mFile;
        try {
            URL mUrl = new URL(path);
            String fileName = new File(mUrl.getFile()).getName();
            mFile = new File(CommonCache.getImageShottFolder(), fileName);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        FileDownloader.getImpl().create(path)
                .setPath(mFile.getPath())

                .setAutoRetryTimes(5)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    // The loading dialog appears once a connection is made, and completed, error
                    // and warn each dismiss it.
                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        showLoadingDialog();
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        dismissLoadingDialog();
                        showToast(getString(R.string.message_command_succeed));
                        // The database row gets the full local path of the saved file, not the
                        // camera path.
                        saveView(mFile.getPath());
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        dismissLoadingDialog();
                        showToast(getString(R.string.message_command_failed));
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        dismissLoadingDialog();
                        showToast(getString(R.string.message_command_failed));
                    }
                }).start();


    }

    private void saveView(String name) {
        Long time = System.currentTimeMillis();
        ImgBean imgBean = new ImgBean();
        imgBean.setName(name);
        // Time is stored as text in yyyy-MM-dd HH:mm:ss; Locale.US keeps the digits and separators
        // ASCII whatever the device locale.
        String imageDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
        imgBean.setTime(imageDate);
        try {
            DBHelper.getInstance().getImgBeanDao().create(imgBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sharing needs write storage permission, and a rationale dialog is shown when the library
     * asks for one.
     */
    private void checkPermission() {
        AndPermission
                .with(this)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int i, final Rationale rationale) {
                        AndPermission.rationaleDialog(ShowImagesActivity.this, rationale).show();
                    }
                })
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        shareSingleImage();
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // Even when the request is reported as failed, sharing goes ahead if the
                        // permission is held by then.
                        if (AndPermission.hasPermission(ShowImagesActivity.this
                                , Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            shareSingleImage();
                        }
                    }
                })
                .start();

    }

    /**
     * Removes the entry at picPosition from both lists together to keep their indexes aligned,
     * then shows the previous page, or stays at 0. For example, deleting index 3 of 5 leaves 4
     * pictures, shows index 2 and sets the counter to 3/4. Deleting the last picture closes the
     * screen through onBackPressed, which returns the empty list.
     */
    private void deleteAfter() {
        picPathList.remove(picPosition);
        popImageViews.remove(picPosition);
        popAdapter.notifyDataSetChanged();
        picPosition = picPosition == 0 ? 0 : picPosition - 1;
        picViewpager.setCurrentItem(picPosition);
        if (picPathList.size() == 0) {
            onBackPressed();
        } else {
            popTitleTv.setText(String.valueOf(picPosition + 1) + "/" + String.valueOf(popImageViews.size()));
            setTvTitle(getTitle(picPathList.get(picPosition).getName()));
        }
    }

    private void delete(String path) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "del");
        // Slashes become '$' in the request, so "/DCIM/A.JPG" is sent as "$DCIM$A.JPG". A call
        // that fails to reach the camera says so and leaves the dialog open.
        map.put("property", path.replace("/", "$"));

        FxNetClient<?> client = new FxNetClient<>(this);

        Call<String> mCall = client.manageVideo(map);
        mCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A reply without OK does nothing: no toast is shown and the dialog stays open.
                if (response.body() != null && response.body().contains("OK")) {
                    showToast(getString(R.string.message_command_succeed));
                    deleteDialog.dismiss();
                    deleteAfter();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showToast(getString(R.string.message_command_failed));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result always carries RESULT_OK and the current list, shortened by any deletions.
        Intent intent = new Intent();
        intent.putExtra("picList", picPathList);
        intent.putExtra("postionParent", postionParent);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void shareSingleImage() {
        picPosition = picViewpager.getCurrentItem();
        String imagePath = picPathList.get(picPosition).getName();
        File file = new File(imagePath);
        Uri imageUri = Uri.fromFile(file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_hint)));

    }


    /**
     * The pages are the ImageViews of popImageViews themselves, so isViewFromObject compares
     * identity, and each creation of a page reloads its image in the mode chosen by isLoad.
     */
    class PicPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return popImageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(popImageViews.get(position));
            popImageViews.get(position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            ImageView iv = popImageViews.get(position);
            if (isLoad == 0) {
                ImageLoad.getcompleteImage(ShowImagesActivity.this, url_head + picPathList.get(position).getName(), iv, R.drawable.tuceng1, R.drawable.tuceng1);
            } else {
                ImageLoad.getImage(ShowImagesActivity.this, picPathList.get(position).getName(), iv);
            }
            return iv;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so removed views are not left showing after a delete.
            return POSITION_NONE;
        }

    }

    private class PopPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * The counter update goes through the handler while the title is set directly, and both
         * use arg0, the new index.
         */
        @Override
        public void onPageSelected(int arg0) {
            picPosition = arg0;
            Message msg = new Message();
            msg.arg1 = arg0 + 1;
            handler.sendMessage(msg);

            setTvTitle(getTitle(picPathList.get(arg0).getName()));

        }
    }

    /**
     * arg1 carries the 1-based page number from onPageSelected, and the total is read at handling
     * time from popImageViews.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            popTitleTv.setText(String.valueOf(msg.arg1) + "/" + String.valueOf(popImageViews.size()));
        }
    };
}
