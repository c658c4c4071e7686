package com.dalrevio.giinii.entity;

import java.util.List;

/**
 * One menu of the camera's settings: its title, its id, the id of the chosen item (sel) and its
 * items.
 */
public class MeauBean {

    private String title;
    private String id;
    private String sel;
    private List<MeauBeanChild> list;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSel() {
        return sel;
    }

    public void setSel(String sel) {
        this.sel = sel;
    }

    public List<MeauBeanChild> getList() {
        return list;
    }

    public void setList(List<MeauBeanChild> list) {
        this.list = list;
    }
}
