/*
 * Maps a TMDb movie or series reply onto a SourceProduct. Gson fills the annotated fields, and
 * fill copies them into the product as text values keyed by display title. Every value goes
 * through put, which skips null or empty text, so a field missing from the reply adds nothing.
 * parse handles a detail reply for a product already found, and DBMovies calls fill once per
 * search result. Series fields (name, first_air_date, episode_run_time) stand in wherever the
 * movie fields are absent.
 */
package com.ixvara.droidbase.autofill.themoviedb.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A TMDb movie or TV series, from a search reply or from its detail reply (with credits, images
 * and videos appended). Series use name/first_air_date where movies use title/release_date.
 */
public class DBMovie {
    /**
     * Prefix put before every poster and backdrop path to form a full image URL.
     */
    public static final String IMAGE_URL = "https://image.tmdb.org/t/p/w500";

    /**
     * Kept as text; fill copies it to the product as the id used for its detail request.
     */
    @SerializedName("id") String mId;
    @SerializedName("title") String mTitle;
    @SerializedName("name") String mName;
    @SerializedName("original_title") String mOriginalTitle;
    @SerializedName("original_name") String mOriginalName;
    @SerializedName("overview") String mOverview;
    @SerializedName("release_date") String mReleaseDate;
    @SerializedName("first_air_date") String mFirstAirDate;
    @SerializedName("poster_path") String mPosterPath;
    @SerializedName("backdrop_path") String mBackdropPath;
    @SerializedName("imdb_id") String mImdbId;
    @SerializedName("homepage") String mHomepage;
    @SerializedName("tagline") String mTagline;
    @SerializedName("runtime") Integer mRuntime;
    /**
     * Only the first entry is used, and only when runtime is absent.
     */
    @SerializedName("episode_run_time") List<Integer> mEpisodeRunTime;
    @SerializedName("number_of_seasons") Integer mSeasons;
    @SerializedName("number_of_episodes") Integer mEpisodes;
    @SerializedName("genres") List<Named> mGenres;
    @SerializedName("production_countries") List<Named> mCountries;
    @SerializedName("production_companies") List<Named> mCompanies;
    @SerializedName("created_by") List<Named> mCreators;
    @SerializedName("credits") Credits mCredits;
    @SerializedName("images") Images mImages;
    @SerializedName("videos") Videos mVideos;

    /**
     * Shared shape for genres, countries, companies, creators, cast and crew; mJob is read only
     * when crew() filters by job.
     */
    static class Named {
        @SerializedName("name") String mName;
        @SerializedName("job") String mJob;
    }

    static class Credits {
        @SerializedName("cast") List<Named> mCast;
        @SerializedName("crew") List<Named> mCrew;
    }

    static class Images {
        @SerializedName("backdrops") List<Image> mBackdrops;
    }

    static class Image {
        @SerializedName("file_path") String mPath;
    }

    static class Videos {
        @SerializedName("results") List<Video> mResults;
    }

    static class Video {
        @SerializedName("site") String mSite;
        @SerializedName("key") String mKey;
        @SerializedName("type") String mType;
    }

    /**
     * Adds the details of a detail reply to a product found by search.
     */
    public static void parse(String json, SourceProduct product) {
        // addValue overwrites a key only when the detail reply has a non-empty value for it, so
        // search values the detail reply lacks are kept.
        new Gson().fromJson(json, DBMovie.class).fill(product);
    }

    void fill(SourceProduct product) {
        if (mId != null) product.setId(mId);
        // The movie release date wins; series fall back to their first air date.
        String date = mReleaseDate != null ? mReleaseDate : mFirstAirDate;
        put(product, "Title", mTitle != null ? mTitle : mName);
        put(product, "Original Title", mOriginalTitle != null ? mOriginalTitle : mOriginalName);
        put(product, "Overview", mOverview);
        // The key follows the field that was present: a series with only first_air_date
        // "2011-04-17" gets "First Air Date". With neither date, the key is "First Air Date" with
        // a null value, which put skips.
        put(product, mReleaseDate != null ? "Release Date" : "First Air Date", date);
        // First four characters, e.g. "1999-03-30" gives "1999"; a date shorter than four
        // characters gives no year.
        put(product, "Year", date != null && date.length() >= 4 ? date.substring(0, 4) : null);
        // The poster becomes both the product's image and a "Poster" value.
        if (mPosterPath != null) {
            product.setImageURL(IMAGE_URL + mPosterPath);
            put(product, "Poster", IMAGE_URL + mPosterPath);
        }
        // The hint is the full date string, not just the year.
        if (date != null) product.setHint(date);
        put(product, "IMDb", mImdbId != null && !mImdbId.isEmpty() ? "https://www.imdb.com/title/" + mImdbId : null);
        put(product, "Homepage", mHomepage != null && !mHomepage.isEmpty() ? mHomepage : null);
        put(product, "Tagline", mTagline);
        // Movie runtime first, else the first episode run time; e.g. episode_run_time [45, 60]
        // gives "45".
        Integer runtime = mRuntime != null ? mRuntime : mEpisodeRunTime != null && !mEpisodeRunTime.isEmpty() ? mEpisodeRunTime.get(0) : null;
        put(product, "Runtime", runtime != null ? String.valueOf(runtime) : null);
        put(product, "Number of Seasons", mSeasons != null ? String.valueOf(mSeasons) : null);
        put(product, "Number of Episodes", mEpisodes != null ? String.valueOf(mEpisodes) : null);
        put(product, "Genres", names(mGenres));
        put(product, "Production Countries", names(mCountries));
        put(product, "Production Companies", names(mCompanies));
        put(product, "Creator", names(mCreators));
        // crew() reads mCredits without a null check, so it is called only inside this block.
        if (mCredits != null) {
            put(product, "Cast", names(mCredits.mCast));
            put(product, "Director", crew("Director"));
            put(product, "Producer", crew("Producer"));
            put(product, "Screenplay", crew("Screenplay"));
        }
        if (mImages != null && mImages.mBackdrops != null && !mImages.mBackdrops.isEmpty()) {
            // All appended backdrops, joined by commas without spaces, are preferred over the
            // single backdrop_path.
            put(product, "Backdrops", mImages.mBackdrops.stream().map(i -> IMAGE_URL + i.mPath).collect(Collectors.joining(",")));
        } else if (mBackdropPath != null) {
            put(product, "Backdrops", IMAGE_URL + mBackdropPath);
        }
        if (mVideos != null && mVideos.mResults != null) {
            // Takes the first video whose site is YouTube, whatever its type; mType is not
            // checked.
            mVideos.mResults.stream().filter(v -> "YouTube".equals(v.mSite)).findFirst()
                    .ifPresent(v -> put(product, "Trailer", "https://www.youtube.com/watch?v=" + v.mKey));
        }
    }

    private String crew(String job) {
        if (mCredits.mCrew == null) return null;
        // Keeps crew members whose job equals the given text exactly; e.g. two with job "Director"
        // give "A, B".
        return names(mCredits.mCrew.stream().filter(c -> job.equals(c.mJob)).collect(Collectors.toList()));
    }

    private static String names(List<Named> list) {
        if (list == null || list.isEmpty()) return null;
        return list.stream().map(n -> n.mName).collect(Collectors.joining(", "));
    }

    private static void put(SourceProduct product, String key, String value) {
        // Null or empty values are dropped, so they never replace a value the product already has.
        if (value != null && !value.isEmpty()) product.addValue(key, value);
    }
}
