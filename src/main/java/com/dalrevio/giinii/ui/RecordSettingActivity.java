/*
 * Builds a settings screen from the device's property directory and offers a command to format its
 * memory card. initData seeds listMeaubean with one local heading, binds that list to the adapter
 * and then calls getData. getData's reply is converted from XML to JSON, and each entry of
 * camera.menu becomes a MeauBean with its items as children. Each MeauBean is appended to the same
 * list, and the adapter is notified once at the end. The format card button first asks for
 * confirmation, and only the confirm button sends the set request, whose reply is judged by
 * whether its body contains OK.
 */
package com.dalrevio.giinii.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.adapter.RecordSettingAdapter;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.entity.MeauBean;
import com.dalrevio.giinii.entity.MeauBeanChild;
import com.dalrevio.giinii.util.BizUtil;
import com.dalrevio.giinii.util.Debug;

import core.net.FxNetClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecordSettingActivity extends BaseActivity {
    private ListView set_lv;

    /**
     * The same list object is handed to the adapter, so getData adds to it in place and must call
     * notifyDataSetChanged for the new menus to appear.
     */
    private List<MeauBean> listMeaubean;
    private RecordSettingAdapter adapter;

    @Override
    public void initView() {
        setContentView(R.layout.activity_record_setting);
        set_lv = (ListView) findViewById(R.id.set_lv);
        configActionBar(getString(R.string.personal_center_hint5));
    }

    @Override
    public void initData() {
        listMeaubean = new ArrayList<>();
        // The local heading is added first, so it stays at index 0 and every parsed menu follows
        // it; its child list is empty rather than null.
        MeauBean mb = new MeauBean();
        mb.setTitle(getString(R.string.connetion_seting));
        mb.setList(new ArrayList<>());
        listMeaubean.add(mb);
        adapter = new RecordSettingAdapter(this, listMeaubean);
        set_lv.setAdapter(adapter);

        // The request is queued, so the list shows only the heading until the reply arrives on the
        // callback.
        getData();

        findViewById(R.id.format_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                initFormat();
            }
        });
    }

    /**
     * Only the positive button leads to formatCard; cancel closes the dialog with nothing sent.
     */
    private void initFormat() {
        // 构建对话框对象
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        // 设置对话框的标题
        builder.setTitle("Warning");
        // 设置对话框标题下的显示文本
        builder.setMessage("Are you sure to format Micro SD card?");
        // 设置“确定”按钮
        builder.setPositiveButton("confirm",
                new DialogInterface.OnClickListener() {
                    // 在按钮的点击监听方法中，第二个参数即代表了单击的是哪个按钮
                    public void onClick(DialogInterface dialog, int which) {
                        formatCard();
                    }
                });
        // 设置“取消”按钮
        builder.setNegativeButton("cancel", null);
        // 显示对话框
        builder.show();
    }

    private void formatCard() {
        Map<String, String> map = new HashMap<String, String>();
        // The three fields form one set command: property SD0 with value FORMAT.
        map.put("action", "set");
        map.put("property", "SD0");
        map.put("value", "FORMAT");

        FxNetClient<?> client = new FxNetClient<>(this);
        Call<String> mCall = client.manageVideo(map);
        mCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null or non-OK body counts as failure; success needs the text OK anywhere in
                // the body.
                if (response != null) {
                    if (response.body() != null && response.body().contains("OK")) {
                        showToast(getString(R.string.message_command_succeed));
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
    }

    @Override
    public void initEvent() {

    }

    private void getData() {
        FxNetClient<?> client = new FxNetClient<>(this);
        Call<String> mCall = client
                .gePropertiesDirectory();

        mCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String str = response.body();
                // An empty or null body skips parsing silently: no menus are added and no toast is
                // shown.
                if (!TextUtils.isEmpty(str)) {
                    String pathXml = BizUtil.xml2JSON(response.body());
                    try {
                        // The first JSONException stops parsing at that entry and is reported as
                        // a failure.
                        JSONArray ay = new JSONObject(pathXml).getJSONObject("camera").getJSONArray("menu");
                        for (int i = 0; i < ay.length(); i++) {
                            JSONObject js = ay.getJSONObject(i);
                            MeauBean mb = new MeauBean();
                            mb.setTitle(js.getString("title"));
                            mb.setId(js.getString("id"));
                            // A menu without a sel key gets "".
                            if (js.has("sel")) {
                                mb.setSel(js.getString("sel"));//选择的是哪个
                            } else {
                                mb.setSel("");
                            }

                            List<MeauBeanChild> list = new ArrayList<>();

                            // Several items arrive as an array and a single one as an object.
                            // Without items the menu gets an empty child list.
                            if (js.has("item")) {
                                // optJSONArray returns null when item is an object, and that
                                // object is then wrapped in a new array so one loop handles both
                                // shapes.
                                JSONArray ay1 = js.optJSONArray("item");
                                if (ay1 == null)
                                    ay1 = new JSONArray().put(js.getJSONObject("item"));
                                for (int j = 0; j < ay1.length(); j++) {
                                    JSONObject jb = ay1.getJSONObject(j);
                                    MeauBeanChild mc = new MeauBeanChild();
                                    mc.setId(jb.getString("id"));
                                    mc.setContent(jb.getString("content"));
                                    list.add(mc);
                                }
                            }
                            mb.setList(list);
                            // Menus titled LCDPOWERSAVING are parsed but left out of the list.
                            if (!mb.getTitle().equals("LCDPOWERSAVING"))
                                listMeaubean.add(mb);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        // Menus added before the error are still shown.
                        adapter.notifyDataSetChanged();
                        showToast(getString(R.string.message_command_failed));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Unlike formatCard, a failed request is only logged, so the user keeps seeing
                // just the heading.
                Debug.d("call", t.toString());
            }
        });
    }

}
