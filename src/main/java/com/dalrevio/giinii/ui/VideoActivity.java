/*
 * Lists dashcam videos in a grid, either from the local database (isLocal) or from the camera over
 * the network, where isNorml picks the DCIM or the Event folder. Remote listing is paged: getData
 * asks for 120 entries starting at the current row count, appends what it parses and sorts the
 * list newest first. Scrolling to the last row fetches again. Deleting uses one toolbar button.
 * Local rows go after a permission check. Remote rows are deleted one request at a time, chained
 * through message 100 on the main-thread handler. Tapping a cell opens VideoPlayActivity with a
 * copy of the list.
 */
package com.dalrevio.giinii.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.adapter.VideoAdapter;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.entity.VideoBean;
import com.dalrevio.giinii.entity.VideoBeanList;
import com.dalrevio.giinii.entity.VideoBeanTemp;
import com.dalrevio.giinii.util.BizUtil;
import com.dalrevio.giinii.util.DBHelper;
import com.j256.ormlite.dao.Dao;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import core.net.FxNetClient;
import core.net.FxUrl;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoActivity extends BaseActivity {
    private GridView gridview;
    private List<VideoBean> videoList;
    private VideoAdapter adapter;
    /**
     * True when listing rows stored through DBHelper, false when listing files on the camera; it
     * also decides whether initEvent installs the paging scroll listener.
     */
    private Boolean isLocal;
    private DBHelper dbHelper = DBHelper.getInstance();
    /**
     * Main-looper handler that drives the remote delete chain; every finished delete request posts
     * message 100 to it.
     */
    private Handler handler;
    /**
     * Position within nums of the remote delete in flight; starts at 0 and is reset to 0 when a
     * batch finishes.
     */
    private int index;
    private Boolean isGetData = false;
    /**
     * Last row and its on-screen y at which a bottom-of-list fetch fired; both are reset to 0
     * after every idle scroll event.
     */
    private int lastVisiblePosition = 0;
    private int lastVisiblePositionY = 0;
    /**
     * Sorted grid positions chosen for remote deletion, fixed when the batch starts.
     */
    private List<Integer> nums;
    /**
     * True (the default) selects the DCIM folder, false the Event folder, for both the title and
     * the listing request.
     */
    private Boolean isNorml = true;

    @Override
    public void initView() {
        setContentView(R.layout.activity_video);
        gridview = (GridView) findViewById(R.id.gridview);
        isLocal = getIntent().getBooleanExtra("isLocal", false);
        isNorml = getIntent().getBooleanExtra("isNorml", true);

        if (isLocal)
            configActionBar(getString(R.string.video));
        else {
            if (isNorml)
                configActionBar(getString(R.string.format_one));
            else
                configActionBar(getString(R.string.format_two));
        }

        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 100 means one remote delete returned, successfully or not; the handler
                // either sends the next one or finishes the batch.
                if (msg.what == 100) {
                    index++;
                    // Example: with nums [2, 5], the first request was for position 2. The first
                    // message raises index to 1 and deletes position 5. The second raises it to 2,
                    // past the end, so the batch ends.
                    if (index <= nums.size() - 1) {
                        String path = videoList.get(nums.get(index)).getName();
                        doDeleteOfOnline(path);
                    } else {
                        index = 0;
                        dismissLoadingDialog();
                        // Rows are removed only after every request has returned, and by index
                        // into the unchanged videoList, so the positions in nums stay valid while
                        // the chain runs. Every selected row is removed, including ones whose
                        // request failed.
                        List<VideoBean> list = new ArrayList<VideoBean>();
                        for (int i = 0; i < videoList.size(); i++) {
                            if (nums.contains(i))
                                list.add(videoList.get(i));
                        }
                        videoList.removeAll(list);
                        adapter.notifyDataSetChanged();
                        // An emptied grid is refilled from the camera, and its from value is then
                        // 0.
                        if (videoList.size() == 0)
                            getData();
                    }
                }
            }
        };
    }

    @Override
    public void initData() {
        videoList = new ArrayList<>();
        adapter = new VideoAdapter(this, videoList, isLocal);
        gridview.setAdapter(adapter);
        // For the camera, getData runs at once and again after 500 ms. Because of the isGetData
        // guard, the delayed call sends a request only if the first has already ended, and its
        // from value then follows on from the rows already received.
        if (!isLocal) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getData();
                }
            },500);
            getData();
        } else
            getLocalData();
    }

    /**
     * videoList is replaced by the list returned from queryForAll, so a new adapter is built with
     * that list and set on the grid. If the query fails, the stack trace is printed and the grid
     * keeps the empty list from initData.
     */
    private void getLocalData() {
        try {
            Dao<VideoBean, Integer> dao = dbHelper.getVideoBeanDao();
            videoList.clear();
            videoList = dao.queryForAll();
            sortList(videoList);
            adapter = new VideoAdapter(this, videoList, isLocal);
            gridview.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initEvent() {
        // One button toggles two modes. The first press shows checkboxes. The second hides them
        // and, if any cells were checked, asks for confirmation before deleting. On an empty grid
        // nothing happens.
        setDeleteClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoList.size() > 0) {
                    if (isShowDelete()) {
                        showDone();
                        adapter.setShowCheckBox(true);
                    } else {
                        showDelete();
                        adapter.setShowCheckBox(false);
                        // The checked set is captured here, and both dialog buttons clear the
                        // adapter's checks afterwards.
                        final HashSet<Integer> ary = adapter.getAry();
                        if (ary.size() > 0) {
                            new AlertDialog.Builder(VideoActivity.this).setTitle("Confirm").setMessage("Are you sure you want to delete it?")
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteVideo(ary);
                                            adapter.clearCheck();
                                        }
                                    })
                                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            adapter.clearCheck();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The player gets the tapped position and the whole list, copied field by field
                // into VideoBeanTemp objects and wrapped in a VideoBeanList. Request code 1001
                // matches the check in onActivityResult.
                Intent intent = new Intent(VideoActivity.this, VideoPlayActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("isLocal", isLocal);
                ArrayList<VideoBeanTemp> tempList = new ArrayList<>();
                for (int i = 0; i < videoList.size(); i++) {
                    VideoBean bean = videoList.get(i);
                    VideoBeanTemp temp = new VideoBeanTemp();
                    temp.setName(bean.getName());
                    temp.setAttr(bean.getAttr());
                    temp.setTime(bean.getTime());
                    temp.setSize(bean.getSize());
                    temp.setFtime(bean.getFtime());
                    temp.setFfps(bean.getFfps());
                    temp.setFsize(bean.getFsize());
                    tempList.add(temp);
                }
                VideoBeanList vbl = new VideoBeanList();
                vbl.setList(tempList);
                intent.putExtra("list", vbl);
                startActivityForResult(intent, 1001);
            }
        });
        if (!isLocal) {
            // Paging by scroll is set up only for the camera list.
            gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        //    判断滚动到底部
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            View v = view.getChildAt(view.getChildCount() - 1);
                            int[] location = new int[2];
                            v.getLocationOnScreen(location);//获取在整个屏幕内的绝对坐标
                            int y = location[1];

                            // Fetches only if both the last position and its screen y differ from
                            // the recorded values.
                            if (view.getLastVisiblePosition() != lastVisiblePosition
                                    && lastVisiblePositionY != y) {   //第一次拖至底部
                                lastVisiblePosition = view.getLastVisiblePosition();
                                lastVisiblePositionY = y;
                                getData();
                            }

                        }
                        // Because these are reset after every idle event, the check above always
                        // compares against 0 and 0. Any stop at the bottom where the last row is
                        // not position 0 and its y is not 0 calls getData, and isGetData keeps
                        // those calls from overlapping.
                        lastVisiblePosition = 0;
                        lastVisiblePositionY = 0;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    /**
     * Requests write-storage permission for one bean and deletes it when granted. On failure it
     * still deletes if the permission is held at that moment; otherwise the row stays.
     */
    private void checkPermission(final VideoBean bean) {
        AndPermission.with(this)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(VideoActivity.this, rationale).show();
                    }
                })
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        deleteLocalVideo(bean);
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        if (AndPermission.hasPermission(VideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            deleteLocalVideo(bean);
                        }
                    }
                }).start();
    }

    private void deleteVideo(HashSet<Integer> ary) {
        List<Integer> numList = new ArrayList<>(ary);
        // Positions are sorted ascending, so both local and remote deletion handle rows in grid
        // order.
        Collections.sort(numList);
        if (isLocal)
            deleteLocal(numList);
        else {
            // Starts the remote chain with the first selected position, since index is 0 between
            // batches. Each later request is sent from handleMessage, which also closes the
            // loading dialog shown here.
            nums = numList;
            String path = videoList.get(nums.get(index)).getName();
            showLoadingDialog();
            doDeleteOfOnline(path);
        }
    }

    private void deleteLocal(final List<Integer> numList) {
        // Each selected row asks for storage permission on its own. The file is deleted and its
        // row leaves the grid in that callback, however long the prompt takes.
        List<VideoBean> list = new ArrayList<VideoBean>();
        // Beans are gathered before any deletion, because deleteLocalVideo removes rows from
        // videoList and would shift the positions.
        for (int i = 0; i < videoList.size(); i++) {
            if (numList.contains(i))
                list.add(videoList.get(i));
        }
        for (VideoBean bean : list) {
            checkPermission(bean);
        }
        // The loading dialog closes after a fixed 2.5 seconds, whether or not the permission
        // callbacks have run.
        showLoadingDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        }, 2500);
    }

    /**
     * Sends a delete command for one camera path, with every "/" turned into "$". For example,
     * "a/b.mov" becomes "a$b.mov". Both outcomes post message 100, so a failed request does not
     * stop the chain.
     */
    private synchronized void doDeleteOfOnline(String path) {
        Map<String, String> map = new HashMap<>();
        map.put("action", FxUrl.ACTION_DEL);
        map.put("property", path.replace("/", "$"));
        new FxNetClient<String>(this).manageVideo(map)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handler.sendEmptyMessage(100);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        handler.sendEmptyMessage(100);
                    }
                });
    }

    /**
     * Deletes the database row first, then the file at the path held in name if it is a regular
     * file, then the grid row. A SQLException from the database delete skips the file and list
     * steps.
     */
    private void deleteLocalVideo(VideoBean bean) {
        try {
            DBHelper.getInstance().getVideoBeanDao().delete(bean);
            File file = new File(bean.getName());
            if (file.isFile() && file.exists()) {
                file.delete();
            }
            videoList.remove(bean);
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void getData() {
        // isGetData lets only one request run at a time. It is cleared when the request ends,
        // with or without a body.
        if (!isGetData) {
            isGetData = true;
            Map<String, String> map = new HashMap<>();
            // The two branches differ only in the folder. Each asks for dir, format mov, 120
            // entries, starting at the current row count; for example, with 240 rows loaded, from
            // is 240.
            if (isNorml) {
                map.put("action", "dir");
                map.put("property", "DCIM");
                map.put("format", "mov");
                int pageCount = 120;
                map.put("count", pageCount + "");
                map.put("from", videoList.size() + "");
            } else {
                map.put("action", "dir");
                map.put("property", "Event");
                map.put("format", "mov");
                int pageCount = 120;
                map.put("count", pageCount + "");
                map.put("from", videoList.size() + "");
            }
            new FxNetClient<String>(this).manageVideo(map)
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            isGetData = false;
                            // A response without a body adds nothing; the guard has already been
                            // cleared.
                            if (response.body() != null) {
                                // The body is converted from XML to JSON text before it is parsed.
                                String str = BizUtil.xml2JSON(response.body());
                                try {
                                    JSONObject jsonObject = new JSONObject(str);
                                    JSONObject docJson;
                                    if (isNorml)
                                        docJson = jsonObject.getJSONObject("DCIM");
                                    else
                                        docJson = jsonObject.getJSONObject("Event");
                                    // amount is compared as text. "0" adds nothing. "1" means file
                                    // is a single object, which the else branch reads. Any other
                                    // value is read as an array of file objects.
                                    String amount = docJson.getString("amount");
                                    if (!amount.equals("0")) {
                                        boolean single = amount.equals("1");
                                        if (!single) {
                                            JSONArray array = docJson.getJSONArray("file");
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject obj = array.getJSONObject(i);
                                                VideoBean video = new VideoBean();
                                                video.setName(obj.getString("name"));
                                                video.setAttr(obj.getString("attr"));
                                                video.setTime(obj.getString("time"));
                                                video.setSize(obj.getString("size"));
                                                // A file without a usable format block is still
                                                // listed, with time "0", fps "30" and size
                                                // "1920x1080" as its format fields.
                                                try {
                                                JSONObject objF = obj.getJSONObject("format");
                                                video.setFtime(objF.getString("time"));
                                                video.setFfps(objF.getString("fps"));
                                                video.setFsize(objF.getString("size"));
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                    video.setFtime("0");
                                                    video.setFfps("30");
                                                    video.setFsize("1920x1080");
                                                }
                                                videoList.add(video);
                                            }
                                        } else {
                                            JSONObject obj = docJson.getJSONObject("file");
                                            VideoBean video = new VideoBean();
                                            video.setName(obj.getString("name"));
                                            video.setAttr(obj.getString("attr"));
                                            video.setTime(obj.getString("time"));
                                            video.setSize(obj.getString("size"));
                                            try {
                                                JSONObject objF = obj.getJSONObject("format");
                                                video.setFtime(objF.getString("time"));
                                                video.setFfps(objF.getString("fps"));
                                                video.setFsize(objF.getString("size"));
                                            }catch (Exception e){
                                                e.printStackTrace();
                                                video.setFtime("0");
                                                video.setFfps("30");
                                                video.setFsize("1920x1080");
                                            }
                                            videoList.add(video);
                                        }
                                        // Each page is appended and then the whole list is
                                        // re-sorted, so the next from value is simply the row
                                        // count.
                                        sortList(videoList);
                                        adapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    // A missing key or malformed reply stops parsing here.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            // A failed request shows a toast and frees the guard so that a later
                            // scroll or refill can try again.
                            showToast(getString(R.string.message_command_failed));
                            isGetData = false;
                        }
                    });
        }
    }

    /**
     * Sorts newest first by parsing time as yyyy-MM-dd HH:mm:ss. Passing date2 before date1 to
     * Long.compare gives a negative result when o1 is later, so later rows come first. If either
     * time fails to parse, the pair compares as equal.
     */
    private void sortList(List<VideoBean> videoList) {
        Collections.sort(videoList, new Comparator<VideoBean>() {
            @Override
            public int compare(VideoBean o1, VideoBean o2) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                int i = 0;
                try {
                    Date date1 = sdf.parse(o1.getTime());
                    Date date2 = sdf.parse(o2.getTime());
                    i = Long.compare(date2.getTime(), date1.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return i;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying data for request 1001 removes the row at the returned position,
        // whatever the result code, and the position defaults to 0 if the extra is absent.
        if (requestCode == 1001 && data != null) {
            int postion = data.getIntExtra("position", 0);
            videoList.remove(postion);
            adapter.notifyDataSetChanged();
        }
    }
}
