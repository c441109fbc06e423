package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

/** A URL relation of a release, e.g. type "discogs" with the release page as resource. */
public class RelationItem {
    @SerializedName("type")
    String mType;

    @SerializedName("url")
    Url mUrl;

    static class Url {
        @SerializedName("resource")
        String mResource;
    }
}
