/*
 * Shows a list of MeauBeanChild options, each row with the option's content text and an icon
 * marking whether it is the selected row. The selection is a single index, selectP, which callers
 * such as RecordSettingAdapter's dialog set on a row click and read back on confirm. -1 means no
 * row is selected. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.dalrevio.giinii.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.entity.MeauBeanChild;

import java.util.List;

public class MeauSettingAdapter extends BaseAdapter {
    private Context context;
    private List<MeauBeanChild> listMeaubean;
    /**
     * Index of the marked row, or -1 for none. Only one row can be marked at a time, and callers
     * must call notifyDataSetChanged after changing it for the icons to update.
     */
    private int selectP = -1;

    public MeauSettingAdapter(Context context, List<MeauBeanChild> listMeaubean) {
        this.context = context;
        this.listMeaubean = listMeaubean;
    }

    public int getSelectP() {
        return selectP;
    }

    public void setSelectP(int selectP) {
        this.selectP = selectP;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated. Recycled rows reuse the
        // holder stored in the tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_meau_setting, null);
            holder = new ViewHolder();
            holder.select_iv = convertView.findViewById(R.id.select_iv);
            holder.item_vaule = convertView.findViewById(R.id.select_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MeauBeanChild meauBean = listMeaubean.get(position);

        // Both branches set the image, so a recycled row never keeps the check icon of the row it
        // showed before.
        if (position == selectP) {
            holder.select_iv.setImageResource(R.drawable.fuxuangou);
        }else {
            holder.select_iv.setImageResource(R.drawable.yuanjiao);
        }

        holder.item_vaule.setText(meauBean.getContent());

        return convertView;
    }

    public class ViewHolder {
        public ImageView select_iv;
        public TextView item_vaule;
    }

}
