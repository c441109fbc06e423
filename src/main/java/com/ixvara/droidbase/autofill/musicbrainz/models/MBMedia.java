package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One medium (disc) of a MusicBrainz release with its tracks. */
public class MBMedia {
    @SerializedName("format")
    String mFormat;

    @SerializedName("tracks")
    List<MBAlbumTrackItem> mTracks;
}
