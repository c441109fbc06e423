package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The library part of a descriptor. An icon starting with "own_lib_icon" means the descriptor's
 * custom icon is used.
 */
public class LibraryModel3 implements Serializable {

    @SerializedName("uuid")
    public String mUUID;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("icon")
    public String mIcon;

    @SerializedName("alias")
    public String mAlias;

    @SerializedName("shorter")
    public String mShorter;
}
