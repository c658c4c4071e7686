package com.dalrevio.giinii.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A picture: a file on the camera (name is its path there) or a saved one on the phone (name is
 * the local file path). Rows are kept for the phone's pictures. Parcelable so a list can travel as
 * the "picList" extra; the id travels too, so a returned bean can still be deleted by id.
 */
@DatabaseTable(tableName = "img_bean")
public class ImgBean implements Parcelable {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String attr;
    @DatabaseField
    private String time;
    @DatabaseField
    private String size;

    /**
     * ORMLite builds rows through this constructor.
     */
    public ImgBean() {
    }

    protected ImgBean(Parcel in) {
        id = in.readInt();
        name = in.readString();
        attr = in.readString();
        time = in.readString();
        size = in.readString();
    }

    public static final Creator<ImgBean> CREATOR = new Creator<ImgBean>() {
        @Override
        public ImgBean createFromParcel(Parcel in) {
            return new ImgBean(in);
        }

        @Override
        public ImgBean[] newArray(int size) {
            return new ImgBean[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSize(String size) {
        this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(attr);
        dest.writeString(time);
        dest.writeString(size);
    }
}
