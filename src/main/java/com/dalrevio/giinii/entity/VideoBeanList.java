/*
 * Serializable holder for a list of VideoBeanTemp; serializing it succeeds only if those elements
 * are serializable too.
 */
package com.dalrevio.giinii.entity;

import java.io.Serializable;
import java.util.List;

public class VideoBeanList implements Serializable {

    private List<VideoBeanTemp> list;

    public List<VideoBeanTemp> getList() {
        return list;
    }

    public void setList(List<VideoBeanTemp> list) {
        this.list = list;
    }
}
