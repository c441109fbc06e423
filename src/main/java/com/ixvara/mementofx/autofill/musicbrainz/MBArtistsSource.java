/*
 * The constructor declares the fields the source can fill. A search builds an artist query URL on
 * the same API root as the album source, parses the JSON into Artists and makes one SourceProduct
 * per artist, copying name, sort name, type, country, disambiguation, life span and tags into
 * values.
 */
package com.ixvara.mementofx.autofill.musicbrainz;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.URIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Artists from MusicBrainz; everything comes with the search.
 */
public class MBArtistsSource extends DesktopAutoFillSourceBase {
    public static final String CODE = "musicbrainz_artists";

    public MBArtistsSource() {
        addTextFields("Name", "Sort Name", "Type", "Country", "Description");
        addIntFields("Begin", "End");
        addField("Tags", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class);
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.artists";
    }

    @Override
    public String getTitle() {
        return "MusicBrainz";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    protected String getQueryURL(String query, String requestMode, SourceExecutionContext executionContext) {
        // Uses MBAlbumsSource.apiUrl, so the autofill.musicbrainz.url property redirects both
        // sources at once; results are JSON, at most 25 artists.
        return MBAlbumsSource.apiUrl() + "artist/?query=" + URIUtils.encodeURLSafe(query) + "&fmt=json&limit=25";
    }

    @Override
    protected List<SourceProduct> parseResult(String result) {
        Artists artists = new Gson().fromJson(result, Artists.class);
        List<SourceProduct> products = new ArrayList<>();
        // Gson gives null for an empty body; that, or a missing artists list, yields an empty
        // product list.
        if (artists == null || artists.mArtists == null) {
            return products;
        }
        for (Artist a : artists.mArtists) {
            SourceProduct p = new SourceProduct();
            p.setId(a.mId);
            p.setTitle(a.mName);
            // The disambiguation serves both as the suggestion hint and as the Description value.
            p.setHint(a.mDisambiguation);
            p.addValue("Name", a.mName);
            p.addValue("Sort Name", a.mSortName);
            p.addValue("Type", a.mType);
            p.addValue("Country", a.mCountry);
            p.addValue("Description", a.mDisambiguation);
            // Begin and End are set only when life-span is present; each stays null when its own
            // key is missing.
            if (a.mLifeSpan != null) {
                p.addValue("Begin", a.mLifeSpan.mBegin);
                p.addValue("End", a.mLifeSpan.mEnd);
            }
            if (a.mTags != null) {
                // Tag names are joined with ", ", e.g. tags rock and pop give "rock, pop"; without
                // a tags list no Tags value is added.
                p.addValue("Tags", a.mTags.stream().map(t -> t.mName).collect(Collectors.joining(", ")));
            }
            products.add(p);
        }
        return products;
    }

    static class Artists {
        @SerializedName("artists") List<Artist> mArtists;
    }

    static class Artist {
        @SerializedName("id") String mId;
        @SerializedName("name") String mName;
        @SerializedName("sort-name") String mSortName;
        @SerializedName("type") String mType;
        @SerializedName("country") String mCountry;
        @SerializedName("disambiguation") String mDisambiguation;
        @SerializedName("life-span") LifeSpan mLifeSpan;
        @SerializedName("tags") List<Tag> mTags;
    }

    static class LifeSpan {
        @SerializedName("begin") String mBegin;
        @SerializedName("end") String mEnd;
    }

    static class Tag {
        @SerializedName("name") String mName;
    }
}
