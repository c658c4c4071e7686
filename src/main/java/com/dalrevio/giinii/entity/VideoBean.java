package com.dalrevio.giinii.entity;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A clip: a file on the camera (name is its path there) or a downloaded one (name is the local
 * file path). ftime, ffps and fsize are the clip's length, frame rate and resolution.
 */
@DatabaseTable(tableName = "video_bean")
public class VideoBean {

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
    @DatabaseField
    private String ftime;
    @DatabaseField
    private String ffps;
    @DatabaseField
    private String fsize;

    /**
     * Thumbnail cache for the list; not stored.
     */
    public Bitmap mTmb;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttr() {
        return attr;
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

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getFtime() {
        return ftime;
    }

    public void setFtime(String ftime) {
        this.ftime = ftime;
    }

    public String getFfps() {
        return ffps;
    }

    public void setFfps(String ffps) {
        this.ffps = ffps;
    }

    public String getFsize() {
        return fsize;
    }

    public void setFsize(String fsize) {
        this.fsize = fsize;
    }
}
