/*
 * Shows a grid of photos, read either from the local database when the intent's "isLocal" is true
 * or from the device through "dir" requests nine at a time. Both are sorted newest first by time.
 * The delete button switches the adapter's checkboxes on and, on the second press, confirms and
 * deletes the checked positions. Local deletes remove database rows and files, and the grid
 * updates after a delay. Device deletes are sent one at a time, each reply posting message 100 to
 * the handler, which sends the next one. Idle scrolling at the bottom of the device list fetches
 * the next page, and result 1001 replaces the list with returned "picList" items.
 */
package com.dalrevio.giinii.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.adapter.PhotoAdapter;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.util.BizUtil;
import com.dalrevio.giinii.util.DBHelper;
import com.j256.ormlite.dao.Dao;

import core.net.FxNetClient;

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

public class PhotoActivity extends BaseActivity {

    private GridView gridview;
    private List<ImgBean> imageList;
    private PhotoAdapter adapter;
    /**
     * The last item position and its screen Y at the previous idle event. The scroll listener sets
     * both back to 0 after every idle event.
     */
    private int lastVisiblePosition = 0;
    private int lastVisiblePositionY = 0;
    /**
     * Keeps getData from starting a second request while one is pending. It is cleared when the
     * request ends, with or without a body.
     */
    private Boolean isGetData = false;
    private Dialog deleteDialog;
    private TextView cancel, confirm;
    private DBHelper dbHelper = DBHelper.getInstance();
    private List<ImgBean> selectList = new ArrayList<>();
    /**
     * isLocal comes from the intent in initView and chooses the data source, whether paging is on,
     * and the delete path.
     */
    private Boolean isLocal, editStatue = false;
    /**
     * nums holds the sorted grid positions in the current device delete batch. index points at the
     * one being sent and returns to 0 when the batch ends, ready for the next batch.
     */
    private List<Integer> nums;
    private int index;
    /**
     * The handler is bound to the main looper, so message 100 from network callbacks touches
     * imageList and the adapter on the UI thread.
     */
    private Handler handler;

    private void initdialog() {
        deleteDialog = new Dialog(this, R.style.Translucent_NoTitle1);
        View view = View.inflate(this, R.layout.dialog_delete_hint, null);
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

            }
        });


    }

    private void deleteAfter() {
        imageList.removeAll(selectList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_photo);
        gridview = (GridView) findViewById(R.id.gridview);
        configActionBar(getString(R.string.photo));
        isLocal = getIntent().getBooleanExtra("isLocal", false);
        initdialog();
    }

    @Override
    public void initData() {
        // Each message 100 means one device delete finished, whether it succeeded or failed. For
        // nums [2,5,7], deletePic sends position 2 with index 0. The replies then move index to 1
        // and send 5, to 2 and send 7, and to 3, which is past the end, so the batch completes.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    index++;
                    if (index <= nums.size() - 1) {
                        // imageList is left unchanged until the batch ends, so positions in nums
                        // still point at the intended items.
                        String path = imageList.get(nums.get(index)).getName();
                        doDeleteOfOnline(path);
                    } else {
                        index = 0;
                        dismissLoadingDialog();
                        List<ImgBean> list = new ArrayList<>();
                        for (int i = 0; i < imageList.size(); i++) {
                            // Items are collected first and removed with removeAll, because
                            // removing by position would shift every later position in nums.
                            if (nums.contains(i)) {
                                list.add(imageList.get(i));
                            }
                        }
                        imageList.removeAll(list);
                        adapter.notifyDataSetChanged();
                        // An emptied grid asks the device for its first page again, since the
                        // "from" offset is now 0.
                        if (imageList.size() == 0) {
                            getData();
                        }
                    }
                }
            }
        };
        // The adapter holds this same list, so getData can append to it and only needs
        // notifyDataSetChanged.
        imageList = new ArrayList<>();
        adapter = new PhotoAdapter(this, imageList, isLocal);
        gridview.setAdapter(adapter);
        if (!isLocal) {
            getData();
        } else {
            getLocalData();
        }
    }

    @Override
    public void initEvent() {
        setDeleteClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses are ignored while the grid is empty. Otherwise the first press shows the
                // checkboxes and the next press hides them and acts on the checked positions.
                if (imageList.size() > 0) {
                   if (isShowDelete()) {
                        showDone();
                        adapter.setShowCheckBox(true);
                    } else {
                        showDelete();
                        adapter.setShowCheckBox(false);
                        HashSet<Integer> ary = adapter.getAry();
                        if (ary.size() > 0) {
                            new AlertDialog.Builder(PhotoActivity.this).setTitle("Confirm")
                                    .setMessage("Are you sure you want to delete it?")
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // deletePic copies ary into its own list first, so
                                            // clearing the checks afterwards does not change what
                                            // gets deleted.
                                            deletePic(ary);
                                            adapter.clearCheck();
                                        }
                                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    adapter.clearCheck();
                                }
                            }).show();
                        } else {
                            // With nothing checked, leaving edit mode just resets the checks.
                            adapter.clearCheck();
                        }
                    }
                }
            }
        });

        if (!isLocal) {
            // Paging is only set up for the device list, because the local list is loaded in full.
            gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Paging is considered only once the final item is visible when scrolling
                        // stops.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            View v = view.getChildAt(view.getChildCount() - 1);
                            int[] pos = new int[2];
                            v.getLocationOnScreen(pos);
                            int y = pos[1];
                            // The comparison is against the values left by the previous idle
                            // event, which the lines below then set back to 0.
                            if (view.getLastVisiblePosition() != lastVisiblePosition && lastVisiblePositionY != y) {
                                lastVisiblePosition = view.getLastVisiblePosition();
                                lastVisiblePositionY = y;
                                // getData ignores this call while an earlier page request is still
                                // pending.
                                getData();
                            }
                        }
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

    private void deletePic(HashSet<Integer> ary) {
        List<Integer> numList = new ArrayList<>(ary);
        // Sorting ascending makes the device deletes run from the lowest position up, which
        // matches the handler's walk through nums.
        Collections.sort(numList);
        if (isLocal) {
            deleteLocal(numList);
        } else {
            nums = numList;
            // index is 0 here, either from the start or after the last batch. Only the first
            // request is sent directly, and the handler sends the rest.
            String path = imageList.get(nums.get(index)).getName();
            showLoadingDialog();
            doDeleteOfOnline(path);
        }
    }

    /**
     * Each "/" in the name is sent as "$". Success and failure both post 100, so one failed delete
     * does not stop the chain, and that item still leaves the grid when the batch ends.
     */
    private synchronized void doDeleteOfOnline(String path) {
        Map<String, String> map = new HashMap<>();
        map.put("action", "del");
        map.put("property", path.replace("/", "$"));
        new FxNetClient<String>(this).manageVideo(map).enqueue(new Callback<String>() {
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
     * Each checked item's database row is deleted, then its file if it exists. An SQLException for
     * one item is printed, leaves that file in place and lets the loop continue.
     */
    private void deleteLocal(final List<Integer> numList) {
        for (int i = 0; i < imageList.size(); i++) {
            if (numList.contains(i)) {
                try {
                    DBHelper.getInstance().getImgBeanDao().delete(imageList.get(i));
                    File file = new File(imageList.get(i).getName());
                    if (file.isFile() && file.exists()) {
                        file.delete();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        showLoadingDialog();
        // A Handler made without a looper binds to the calling thread's looper. Here that is the
        // main thread, since this runs from a dialog click. The grid only updates after 2500 ms
        // behind the loading dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                List<ImgBean> list = new ArrayList<>();
                for (int i = 0; i < imageList.size(); i++) {
                    if (numList.contains(i)) {
                        list.add(imageList.get(i));
                    }
                }
                imageList.removeAll(list);
                adapter.notifyDataSetChanged();
            }
        }, 2500);
    }

    private void getLocalData() {
        initDataByDb();
    }

    private void initDataByDb() {
        try {
            Dao<ImgBean, Integer> photoDao = dbHelper.getImgBeanDao();
            imageList.clear();
            // queryForAll returns a new list, so the adapter, which still holds the old one, is
            // replaced. If the query throws, the old list is left cleared and the old adapter
            // stays.
            imageList = photoDao.queryForAll();
            sortList(imageList);
            adapter = new PhotoAdapter(PhotoActivity.this, imageList, isLocal);
            gridview.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The "from" offset is the number of items already loaded. For example, with 18 shown, the
     * request asks for 9 items starting at 18.
     */
    private void getData() {
        if (!isGetData) {
            isGetData = true;
            Map<String, String> map = new HashMap<>();
            map.put("action", "dir");
            map.put("property", "Photo");
            map.put("format", "all");
            int pageCount = 9;
            map.put("count", pageCount + "");
            map.put("from", imageList.size() + "");
            new FxNetClient<String>(this).manageVideo(map).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // The flag is cleared before parsing, so a malformed reply still lets the next
                    // scroll request a page.
                    isGetData = false;
                    if (response.body() != null) {
                        // The XML reply is converted to JSON and is read as Photo.amount plus
                        // Photo.file.
                        String str = BizUtil.xml2JSON(response.body());
                        try {
                            JSONObject object = new JSONObject(str);
                            JSONObject docJson = object.getJSONObject("Photo");
                            String amount = docJson.getString("amount");
                            JSONObject obj;
                            // An amount of "0" adds nothing to the list.
                            if (amount.equals("0")) {
                                dialog.dismiss();
                            } else {
                                // With exactly one entry, file is read as a single object, and
                                // otherwise as an array.
                                if (amount.equals("1")) {
                                    obj = docJson.getJSONObject("file");
                                    ImgBean img = new ImgBean();
                                    img.setName(obj.getString("name"));
                                    img.setAttr(obj.getString("attr"));
                                    img.setTime(obj.getString("time"));
                                    img.setSize(obj.getString("size"));
                                    imageList.add(img);
                                } else {
                                    JSONArray array = docJson.getJSONArray("file");
                                    for (int i = 0; i < array.length(); i++) {
                                        obj = array.getJSONObject(i);
                                        ImgBean img = new ImgBean();
                                        img.setName(obj.getString("name"));
                                        img.setAttr(obj.getString("attr"));
                                        img.setTime(obj.getString("time"));
                                        img.setSize(obj.getString("size"));
                                        imageList.add(img);
                                    }
                                }
                                // The whole list is sorted again, so items from a new page can
                                // land among those already shown.
                                sortList(imageList);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    showToast(getString(R.string.message_command_failed));
                    isGetData = false;
                }
            });
        }
    }

    /**
     * 排序
     *
     * @param imageList
     */
    private void sortList(List<ImgBean> imageList) {
        // Long.compare(date2, date1) puts a later time before an earlier one. If either time fails
        // to parse with this pattern, the pair compares as equal.
        Collections.sort(imageList, new Comparator<ImgBean>() {
            @Override
            public int compare(ImgBean o1, ImgBean o2) {
                int dif = 0;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date1;
                Date date2;
                try {
                    date1 = sdf.parse(o1.getTime());
                    date2 = sdf.parse(o2.getTime());
                    dif = Long.compare(date2.getTime(), date1.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return dif;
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
        // The list is refilled in place, so the current adapter sees the returned "picList" items.
        if (requestCode==1001 && data!=null){
            imageList.clear();
            ArrayList<ImgBean> list=data.getParcelableArrayListExtra("picList");
            imageList.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }
}
