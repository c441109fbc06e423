package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.annotations.SerializedName;

/** One "release-events" item of a MusicBrainz release. */
public class MBReleaseEvent {
    @SerializedName("date")
    String mDate;
}
