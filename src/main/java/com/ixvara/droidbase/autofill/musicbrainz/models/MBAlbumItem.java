/*
 * A Gson model of a release, plus a parser that copies parts of it into a SourceProduct. parse
 * first clears a Cover value that fails the URL check, then builds a Tracks text from the tracks
 * of all media. When the release has a discogs relation, parse fetches that release through the
 * caller's IDiscogsDataSource and adds Genres, Styles and Video.
 */
package com.ixvara.droidbase.autofill.musicbrainz.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MBAlbumItem {

    @SerializedName("id")
    String id;

    @SerializedName("title")
    String mTitle;

    @SerializedName("status")
    String mStatus;

    @SerializedName("type")
    String mType;

     @SerializedName("barcode")
     String mBarcode;

     @SerializedName("artist-credit")
     List<MBAlbumArtist> mArtistCredits = new ArrayList<>();

     @SerializedName("release-events")
     List<MBReleaseEvent> mReleaseEvents = new ArrayList<>();

     @SerializedName("media")
     List<MBMedia> mMedia =new ArrayList<>();

     @SerializedName("label-info")
     List<MBLabelInfo> mLabelInfo = new ArrayList<>();

     /**
      * Unlike the lists above, this field has no initializer, so it stays null when the JSON has
      * no relations; findRelationItemURL handles that case.
      */
     @SerializedName("relations")
     List<RelationItem> mRelations;


    /**
     * Parse given data and fill product.
     */
    public static void parse(String strResult, final SourceProduct product, IDiscogsDataSource discogsDataSource) {

        final String coverURL = (String) product.getValues().get("Cover");
        // A null Cover is left as it is. A present one is set to null when
        // CommonUtils.isResourceByURLExists returns false.
        if (coverURL != null && !CommonUtils.isResourceByURLExists(coverURL)){
            product.addValue("Cover", null);
        }

        final MBAlbumItem album = new Gson().fromJson(strResult, MBAlbumItem.class);

        // Tracks is written whenever mMedia is non-null, even as an empty string when no medium
        // has tracks. Media with null track lists are skipped.
        if (album.mMedia != null) {
            StringBuilder tracksText = new StringBuilder();
            for (MBMedia media : album.mMedia) {
                if (media.mTracks == null) {
                    continue;
                }
                for (MBAlbumTrackItem track : media.mTracks) {
                    // The newline separator runs across all media, so the tracks of several media
                    // form one list.
                    if (tracksText.length() > 0) {
                        tracksText.append("\n");
                    }

                    // Each line is the number, a dot, the title and a duration computed from
                    // mLength divided by 1000. For example, number 3, title Intro and length 95000
                    // give "3. Intro ( " + getDurationString(95) + " )".
                    tracksText.append(track.mNumber)
                            .append(". ")
                            .append(track.mTitle)
                            .append(" ( ")
                            .append(CommonUtils.getDurationString(track.mLength / 1000))
                            .append(" )");
                }
            }
            product.addValue("Tracks", tracksText.toString());
        }

        //если есть запись на discogs, то надо подтянуть инфу об стилях и так далее.
        final String discogsURL = album.findRelationItemURL("discogs");
        if (discogsURL != null) {
            // The returned item is used without a null check, so the data source must return an
            // item for the URL.
            final DiscogsReleaseItem discogsItem = discogsDataSource.getDiscogsItem(discogsURL);
            if (discogsItem.mGenres != null) {
                product.addValue("Genres", CommonUtils.join(", ", discogsItem.mGenres));
            }
            if (discogsItem.mStyles != null) {
                product.addValue("Styles", CommonUtils.join(", ", discogsItem.mStyles));
            }

            // Only the first video's URL is stored.
            if (discogsItem.mVideos != null && discogsItem.mVideos.size() > 0){
                product.addValue("Video", discogsItem.mVideos.get(0).mUrl);
            }

        }
    }

    /**
     * Returns the resource of the first relation whose type equals the given one and whose url
     * object is set. Returns null when there are no relations or none qualifies.
     */
    private String findRelationItemURL(String type){
        if (mRelations == null || mRelations.isEmpty()){
            return null;
        }
        for(RelationItem r : mRelations){
            if (type.equals(r.mType) && r.mUrl != null){
                return r.mUrl.mResource;
            }
        }
        return null;
    }

    /**
     * The caller supplies this interface so that parse can obtain discogs release data for a URL
     * without loading it itself.
     */
    public interface IDiscogsDataSource {
        public DiscogsReleaseItem getDiscogsItem(String url);
    }
}
