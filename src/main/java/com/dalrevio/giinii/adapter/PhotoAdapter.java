/*
 * Shows a list of ImgBean photos, loading each picture either from a local path or from the camera
 * over HTTP. Tapping a photo opens ShowImagesActivity; in selection mode, ticking checkboxes picks
 * several photos. Selection state is held twice: checkMap gives the checked flag per position so
 * recycled rows redraw correctly, and ary holds the checked positions for callers through getAry.
 * setShowCheckBox switches selection mode on or off, and clearCheck resets both structures.
 */
package com.dalrevio.giinii.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.ui.ShowImagesActivity;
import com.dalrevio.giinii.util.BizUtil;
import com.dalrevio.giinii.util.ImageLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PhotoAdapter extends BaseAdapter {

    private Context context;
    private List<ImgBean> imgBeanList;
    private String url_head;
    private Boolean isLocal;
    /**
     * Maps each position to its checked flag, pre-filled with false for every item present at
     * construction. It is used to restore checkbox state when views are recycled.
     */
    private Map<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();
    /**
     * Positions currently checked, exposed by getAry and kept in step with checkMap by the
     * checkbox listener.
     */
    private HashSet<Integer> ary = new HashSet<>();
    private boolean showCheckBox;
    private Activity activity;

    public PhotoAdapter(Context context, List<ImgBean> imgBeanList, Boolean isLocal) {
        this.context = context;
        // The context must be an Activity because the click handler calls startActivityForResult;
        // any other Context makes this cast throw ClassCastException.
        this.activity = (Activity) context;
        this.imgBeanList = imgBeanList;
        this.isLocal = isLocal;
        if (!isLocal) {
            url_head = "http://" + BizUtil.getCameraIp(context);
        }
        for (int i = 0; i < imgBeanList.size(); i++) {
            checkMap.put(i, false);
        }
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
        notifyDataSetChanged();
    }

    /**
     * Empties both structures without refilling checkMap, so getView then treats every position as
     * unchecked. It does not refresh the list itself.
     */
    public void clearCheck() {
        checkMap.clear();
        ary.clear();
    }

    public HashSet<Integer> getAry() {
        return ary;
    }

    @Override
    public int getCount() {
        return imgBeanList.size();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_photo, null);
            holder = new ViewHolder();
            holder.item_time = convertView.findViewById(R.id.item_time);
            holder.item_img = convertView.findViewById(R.id.item_img);
            holder.item_layout = convertView.findViewById(R.id.item_layout);
            holder.checkBox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item_time.setText(imgBeanList.get(position).getTime());
        String url = imgBeanList.get(position).getName();
        if (!isLocal) {
            url = url_head + url;
        }
        ImageLoad.getImage(context, url, holder.item_img);
        holder.item_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole list and the tapped index are passed so the viewer can page through
                // every photo. The cast assumes the list given to the constructor is an ArrayList.
                // isLoad=1 is added only for local items, and request code 1001 identifies the
                // result in the hosting activity.
                Intent intent = new Intent(context, ShowImagesActivity.class);
                intent.putParcelableArrayListExtra("picList", (ArrayList<ImgBean>) imgBeanList);
                intent.putExtra("picPosition", position);
                if (isLocal) {
                    intent.putExtra("isLoad", 1);
                }
                activity.startActivityForResult(intent, 1001);
            }
        });

        // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout is the same in
        // both modes.
        if (showCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setClickable(true);
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkBox.setClickable(false);
        }

        // The listener is replaced before setChecked runs below, so restoring a recycled row's
        // state updates only this position's entries, not those of the row the view showed before.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ary.add(position);
                    checkMap.put(position, true);
                } else {
                    ary.remove(position);
                    checkMap.put(position, false);
                }
            }
        });

        // An entry is missing after clearCheck or for positions beyond the original list size; a
        // missing entry counts as unchecked.
        if (checkMap.get(position) != null) {
            holder.checkBox.setChecked(checkMap.get(position));
        } else {
            holder.checkBox.setChecked(false);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView item_time;
        public ImageView item_img;
        public LinearLayout item_layout;
        private CheckBox checkBox;
    }

}
