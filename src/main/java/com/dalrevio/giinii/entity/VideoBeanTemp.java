package com.dalrevio.giinii.entity;

import java.io.Serializable;

/**
 * A Serializable copy of a VideoBean's seven strings, carried in VideoBeanList.
 */
public class VideoBeanTemp implements Serializable {

    private String name;
    private String attr;
    private String time;
    private String size;
    private String ftime;
    private String ffps;
    private String fsize;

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
