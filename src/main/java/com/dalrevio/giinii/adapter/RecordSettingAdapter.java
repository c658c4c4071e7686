/*
 * Lists camera settings (MeauBean items), each with its title and the content text of its
 * currently selected option, and lets the user change them. Tapping row 0 opens
 * ConnectionSettingActivity. Tapping an item that has options fills a shared option list,
 * pre-marks the current value and shows a dialog. Tapping an item without options sends the
 * phone's current time. Confirming the dialog updates the item locally and sends an action=set
 * request through FxNetClient.manageVideo, using the host RecordSettingActivity's loading dialog
 * and toasts. The fields pid and positionS carry the tapped item from the row click to the confirm
 * handler.
 */
package com.dalrevio.giinii.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.entity.MeauBean;
import com.dalrevio.giinii.entity.MeauBeanChild;
import com.dalrevio.giinii.ui.ConnectionSettingActivity;
import com.dalrevio.giinii.ui.RecordSettingActivity;

import core.net.FxNetClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecordSettingAdapter extends BaseAdapter {
    private Context context;
    private List<MeauBean> listMeaubean;
    /**
     * Created once in the constructor and reused for every item; its list is backed by
     * meauBeanChildList.
     */
    public Dialog dialog;
    private TextView confrim;
    private ListView lv_meau;
    private MeauSettingAdapter meauSettingAdapter;
    /**
     * Options of the item tapped last, cleared and refilled on each tap. The same list object is
     * shared with meauSettingAdapter, so only its contents may change, never the reference.
     */
    private List<MeauBeanChild> meauBeanChildList;
    /**
     * Property id of the item being edited, sent as "property" when the dialog is confirmed.
     */
    private String pid;
    /**
     * Index into listMeaubean of the item being edited, which setVauel updates. It is -1 until a
     * row with options is tapped.
     */
    private int positionS = -1;
    /**
     * Index of the item titled UPSIDEDOWN, found after a successful resolution change. It keeps
     * its previous value (0 at first) if no item has that title.
     */
    private int upsidePosition;
    private RecordSettingActivity activity;

    public RecordSettingAdapter(Context context, List<MeauBean> listMeaubean) {
        this.context = context;
        this.listMeaubean = listMeaubean;
        // The context must be a RecordSettingActivity, since the network callbacks call its
        // loading-dialog and toast methods.
        this.activity = (RecordSettingActivity) context;
        initdialog();

    }

    /**
     * Builds the option dialog once. Row clicks inside it only move the mark, and the confirm
     * button sends the marked option's id for the item recorded in pid and positionS.
     */
    private void initdialog() {
        dialog = new Dialog(context, R.style.Translucent_NoTitle1);
        View view = View.inflate(context, R.layout.dialog_setting_layout, null);
        lv_meau = view.findViewById(R.id.lv_meau);
        confrim = view.findViewById(R.id.confrim);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        meauBeanChildList = new ArrayList<>();
        meauSettingAdapter = new MeauSettingAdapter(context, meauBeanChildList);
        lv_meau.setAdapter(meauSettingAdapter);
        lv_meau.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                meauSettingAdapter.setSelectP(position);
                meauSettingAdapter.notifyDataSetChanged();
            }
        });
        confrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no option marked (-1), confirm just closes the dialog without sending
                // anything.
                if (meauSettingAdapter.getSelectP() != -1) {
                    setVauel(pid, meauBeanChildList.get(meauSettingAdapter.getSelectP()).getId());
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The item at positionS is updated and redrawn before the request is sent, so the list shows
     * the new value even if the camera rejects it or the request fails.
     */
    private void setVauel(final String pid, String value) {
        Map<String, String> map = new HashMap<String, String>();
        listMeaubean.get(positionS).setSel(value);
        notifyDataSetChanged();
        // The camera request is a set command with the property id and the option id as its value.
        map.put("action", "set");
        map.put("property", pid);
        map.put("value", value);
        activity.showLoadingDialog();
        new FxNetClient<String>(context)
                .manageVideo(map)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        try {
                            // Pauses 600 ms before the loading dialog is hidden.
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        activity.dismissLoadingDialog();
                        // A response counts as success only if its body contains "OK"; any other
                        // body, or no body, hides the loader without a toast.
                        if (response.body() != null && response.body().contains("OK")) {
                            // Changing the resolution resets the picture orientation to normal
                            if (pid.equals("Videores")) {
                                // Finds the first UPSIDEDOWN item, then points positionS at it so
                                // the nested setVauel call updates that item and sends
                                // UpsideDown=Normal. Because that call's pid is not "Videores",
                                // its success shows the toast and no further reset follows.
                                for (int i = 0; i < listMeaubean.size(); i++) {
                                    if (listMeaubean.get(i).getTitle().equals("UPSIDEDOWN")) {
                                        upsidePosition = i;
                                        break;
                                    }
                                }
                                positionS = upsidePosition;
                                setVauel("UpsideDown", "Normal");
                                listMeaubean.get(upsidePosition).setSel("Normal");
                                notifyDataSetChanged();
                            } else {
                                activity.showToast(context.getString(R.string.message_command_succeed));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        activity.dismissLoadingDialog();
                        activity.showToast(context.getString(R.string.message_command_failed));
                    }
                });
    }

    @Override
    public int getCount() {
        return listMeaubean.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_recordsetting, null);
            holder = new ViewHolder();
            holder.item_name = convertView.findViewById(R.id.item_name);
            holder.item_vaule = convertView.findViewById(R.id.item_vaule);
            holder.item_layout = convertView.findViewById(R.id.item_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MeauBean meauBean = listMeaubean.get(position);
        holder.item_name.setText(meauBean.getTitle());
        List<MeauBeanChild> listC = meauBean.getList();
        // If no option id matches sel, the value text stays empty.
        holder.item_vaule.setText("");
        // Options are matched by id against sel; if several ids match, the last option's content
        // is shown.
        if (meauBean.getSel() !=null) {
            String sel = meauBean.getSel();
            for (MeauBeanChild meauBeanChild : listC) {
                String id = meauBeanChild.getId();
                if (id.equals(sel)) {
                    String content = meauBeanChild.getContent();
                    holder.item_vaule.setText(content);
                }
            }
        }

        holder.item_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 always opens the connection screen, whatever that item contains.
                if (position == 0) {
                    context.startActivity(new Intent(context, ConnectionSettingActivity.class));
                } else if (meauBean.getList().size() > 0) {
                    meauBeanChildList.clear();
                    meauBeanChildList.addAll(meauBean.getList());
                    meauSettingAdapter.notifyDataSetChanged();

                    // The current option is found by comparing the displayed content text, not
                    // ids. If several options share that text the last one is marked, and -1
                    // (nothing marked) if none matches.
                    int p = -1;
                    String cc = holder.item_vaule.getText().toString();
                    for (int i = 0; i < meauBeanChildList.size(); i++) {
                        if (meauBeanChildList.get(i).getContent().equals(cc)) {
                            p = i;
                        }
                    }
                    meauSettingAdapter.setSelectP(p);
                    // pid and positionS are saved here for the confirm handler, which runs after
                    // the dialog closes.
                    pid = meauBean.getId();
                    positionS = position;
                    dialog.show();
                } else {
                    // Items without options sync the camera clock
                    setTime();
                }
            }
        });

        return convertView;
    }

    /**
     * Sends the phone's current time as the TimeSettings property, using the same loading, 600 ms
     * pause and toast handling as setVauel.
     */
    private void setTime() {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("action", "set");
        map.put("property", "TimeSettings");
        // The camera expects the date fields separated by '$'
        String imageDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
                .format(new Date(System.currentTimeMillis())).replace("-", "$");
        // The value has the form yyyy$MM$dd$HH$mm$ss, in the device's default time zone.
        map.put("value", imageDate);
        activity.showLoadingDialog();
        new FxNetClient<String>(context)
                .manageVideo(map)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        activity.dismissLoadingDialog();
                        if (response.body() != null && response.body().contains("OK")) {
                            activity.showToast(context.getString(R.string.message_command_succeed));
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        activity.dismissLoadingDialog();
                        activity.showToast(context.getString(R.string.message_command_failed));
                    }
                });
    }

    public class ViewHolder {
        public TextView item_name;
        public TextView item_vaule;
        public RelativeLayout item_layout;
    }
}
