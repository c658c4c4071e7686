package com.dalrevio.giinii.entity;

/**
 * One item of a settings menu: the id sent to the camera and the text shown.
 */
public class MeauBeanChild {

    private String id;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
