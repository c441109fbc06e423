package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

/** One "label-info" item of a MusicBrainz release. */
public class MBLabelInfo {
    @SerializedName("catalog-number")
    String mCatalogNumber;
}
