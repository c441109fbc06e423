/*
 * The constructor declares the fields the source can fill, with their field types. A search builds
 * a release query URL, parses the JSON into Releases and makes one SourceProduct per release.
 * Because isHaveExtraRequest is always true, a chosen product then goes to executeExtraRequest,
 * which fetches the full release and lets MBAlbumItem.parse fill the product, with getDiscogsItem
 * as the way to load a linked Discogs release. The MusicBrainz, Cover Art Archive and Discogs
 * addresses can each be replaced through a system property.
 */
package com.ixvara.mementofx.autofill.musicbrainz;

import com.google.api.client.http.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.musicbrainz.models.DiscogsReleaseItem;
import com.ixvara.droidbase.autofill.musicbrainz.models.MBAlbumItem;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Albums (releases) from MusicBrainz. The search gives title, artist, year and cover; picking an
 * album fetches its tracks, and genres, styles and a video from Discogs when the release links
 * there.
 */
public class MBAlbumsSource extends DesktopAutoFillSourceBase {
    private static final Logger log = Logger.getLogger(MBAlbumsSource.class.getName());
    public static final String CODE = "musicbrainz_albums";

    public MBAlbumsSource() {
        addTextFields("Title", "Artist");
        addIntFields("Year");
        addImageFields("Cover");
        addTextFields("Country", "Label", "Barcode", "Tracks");
        // Genres and Styles accept a string, multi-choice or checkboxes field.
        addField("Genres", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class);
        addField("Styles", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class);
        addLinkFields("Video");
    }

    /** The system property autofill.musicbrainz.url points the source at another server. */
    static String apiUrl() {
        return System.getProperty("autofill.musicbrainz.url", "https://musicbrainz.org/ws/2/");
    }

    static String coverUrl(String releaseId) {
        return System.getProperty("autofill.coverart.url", "https://coverartarchive.org/") + "release/" + releaseId + "/front-250";
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.albums";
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
        // The query text is URL-encoded and the answer is asked for as JSON, at most 25 releases.
        return apiUrl() + "release/?query=" + URIUtils.encodeURLSafe(query) + "&fmt=json&limit=25";
    }

    @Override
    protected List<SourceProduct> parseResult(String result) {
        // Gson gives null for an empty body; that, or a missing releases list, yields an empty
        // product list.
        Releases releases = new Gson().fromJson(result, Releases.class);
        List<SourceProduct> products = new ArrayList<>();
        if (releases == null || releases.mReleases == null) {
            return products;
        }
        for (Release r : releases.mReleases) {
            SourceProduct p = new SourceProduct();
            p.setId(r.mId);
            p.addValue("Title", r.mTitle);
            // Artist credit names are joined with ", ", e.g. credits A and B give "A, B"; with no
            // credit list both the value and the hint are null.
            String artist = r.mArtists == null ? null : r.mArtists.stream().map(a -> a.mName).collect(Collectors.joining(", "));
            p.addValue("Artist", artist);
            p.setHint(artist);
            // Only the first four characters of the date are kept, e.g. "1997-05-21" gives "1997";
            // a missing or shorter date gives null.
            p.addValue("Year", r.mDate != null && r.mDate.length() >= 4 ? r.mDate.substring(0, 4) : null);
            p.addValue("Country", r.mCountry);
            p.addValue("Barcode", r.mBarcode);
            // Only the first label is used, and only when that entry has a label object.
            if (r.mLabels != null && !r.mLabels.isEmpty() && r.mLabels.get(0).mLabel != null) {
                p.addValue("Label", r.mLabels.get(0).mLabel.mName);
            }
            // The same URL is both the mapped cover value and the suggestion image; it is built
            // from the id alone.
            p.addValue("Cover", coverUrl(r.mId));
            p.setImageURL(coverUrl(r.mId));
            products.add(p);
        }
        return products;
    }

    @Override
    public boolean isHaveExtraRequest(Object executionContext) {
        return true;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        // inc asks for recordings, labels and URL relations in one response; a non-success status
        // leaves the product as the search filled it.
        HttpResponse response = HttpClientHelper.get(apiUrl() + "release/" + product.getId() + "?inc=recordings+labels+url-rels&fmt=json");
        if (response.isSuccessStatusCode()) {
            MBAlbumItem.parse(response.parseAsString(), product, this::getDiscogsItem);
        }
    }

    /**
     * Returns an empty DiscogsReleaseItem, never null, when the request fails or the status is not
     * a success.
     */
    private DiscogsReleaseItem getDiscogsItem(String url) {
        // A release page https://www.discogs.com/release/123 is read from the API as releases/123.
        String id = url.replaceAll(".*/release/([0-9]+).*", "$1");
        try {
            HttpResponse response = HttpClientHelper.get(System.getProperty("autofill.discogs.url", "https://api.discogs.com/") + "releases/" + id);
            if (response.isSuccessStatusCode()) {
                return new Gson().fromJson(response.parseAsString(), DiscogsReleaseItem.class);
            }
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so the album request itself does not
            // fail because of Discogs.
            log.log(Level.WARNING, "Can't load discogs release " + url, e);
        }
        return new DiscogsReleaseItem();
    }

    /**
     * Gson models of the search answer; only the keys named in SerializedName are read.
     */
    static class Releases {
        @SerializedName("releases") List<Release> mReleases;
    }

    static class Release {
        @SerializedName("id") String mId;
        @SerializedName("title") String mTitle;
        @SerializedName("date") String mDate;
        @SerializedName("country") String mCountry;
        @SerializedName("barcode") String mBarcode;
        /**
         * Each artist-credit entry is read only for its name.
         */
        @SerializedName("artist-credit") List<Named> mArtists;
        @SerializedName("label-info") List<LabelInfo> mLabels;
    }

    static class LabelInfo {
        @SerializedName("label") Named mLabel;
    }

    static class Named {
        @SerializedName("name") String mName;
    }
}
