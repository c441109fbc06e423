/*
 * Holds a group's id and title as Gson reads them from the id and title keys; with getters only,
 * values come from deserialization.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserGroupModel3 implements Serializable {

    @SerializedName("id")
    private long mId;

    @SerializedName("title")
    private String mTitle;

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
