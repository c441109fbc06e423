package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

/** One track of a medium; the length is in milliseconds. */
public class MBAlbumTrackItem {
    @SerializedName("number")
    String mNumber;

    @SerializedName("title")
    String mTitle;

    @SerializedName("length")
    long mLength;
}
