package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The parts of a Discogs release used to complete a MusicBrainz album. */
public class DiscogsReleaseItem {
    @SerializedName("genres")
    List<String> mGenres;

    @SerializedName("styles")
    List<String> mStyles;

    @SerializedName("videos")
    List<Video> mVideos;

    static class Video {
        @SerializedName("uri")
        String mUrl;
    }
}
