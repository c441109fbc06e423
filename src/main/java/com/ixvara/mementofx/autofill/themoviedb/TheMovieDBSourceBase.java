package com.ixvara.mementofx.autofill.themoviedb;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;

/**
 * Shared request logic for The Movie Database sources. A subclass supplies the type path segment
 * and the parsers. The base class builds a search URL from the API root, type, query and language.
 * It always asks for a second per-product detail request, whose body it hands to parseExtraResult.
 */
public abstract class TheMovieDBSourceBase extends DesktopAutoFillSourceBase {

    public final static String API_KEY = "YOUR_TMDB_API_KEY";

    /**
     * The system property autofill.tmdb.url points the source at another server.
     */
    protected static String apiUrl() {
        // Without the property, requests go to the public v3 API root, which ends in a slash so
        // that paths can be appended directly.
        return System.getProperty("autofill.tmdb.url", "http://api.themoviedb.org/3/");
    }

    @Override
    public String getTitle() {
        return "themoviedb.org";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public String getEmptyProductIconImageId() {
        return null;
    }

    @Override
    protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
        // With type "movie" and lang "en-US", this yields the root + "search/movie?query=" + the
        // encoded query + "&api_key=…&language=en-US".
        return apiUrl() + "search/" + getType() + "?query=" + URIUtils.encodeURLSafe(query) + "&api_key=" + API_KEY + "&language=" + executionContext.lang;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        // append_to_response asks for credits, images and videos in the same detail response, so
        // one call is enough to fill cast, posters and trailers.
        String extraDataUrl = apiUrl() + getType() + "/" + product.getId() +
                "?&api_key=" + API_KEY + "&append_to_response=credits,images,videos&language=" + executionContext.lang;

        HttpResponse response = HttpClientHelper.get(extraDataUrl);
        // A non-success status leaves the product unchanged and raises no error.
        if (response.isSuccessStatusCode()) {
            parseExtraResult(response.parseAsString(), product);
        }
    }

    protected abstract void parseExtraResult(String result, SourceProduct product);

    @Override
    public boolean isHaveExtraRequest(Object executionContext) {
        // Always true, so every chosen product triggers a detail fetch.
        return true;
    }

    protected abstract String getType();

    @Override
    public boolean isSupportLangOption() {
        return true;
    }

    @Override
    public String[] listLanguages() {
        // These codes are sent as-is in the language query parameter.
        return new String[]{"am", "bg", "ca", "zh-HK", "zh-CN", "zh-TW", "hr", "cs", "da", "nl",
                "en-AU", "en-GB", "en-US", "et", "fi", "fr-CA", "fr-FR", "de", "el", "hi",
                "hu", "it", "ja", "ko", "lv", "lt", "ms", "no", "pl", "pt-BR",
                "pt-PT", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv", "th", "tr", "uk"};
    }
}
