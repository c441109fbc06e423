package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

/** One "artist-credit" item of a MusicBrainz release. */
public class MBAlbumArtist {
    @SerializedName("name")
    String mName;

    @SerializedName("joinphrase")
    String mJoinPhrase;
}
