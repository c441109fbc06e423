/*
 * Static helpers that encode text for URLs, make a path segment from a name, read the last segment
 * of a path and open a URI through the application's host services.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URIUtils {

    public static String encodeURLSafe(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * A name as a path segment: runs of characters other than letters, digits, '_', '.', '~' become '-'.
     */
    public static String toUrlSafe(String name) {
        if (name == null)
            return null;
        // Trimming runs first, so "  My Lib! " becomes "My Lib!" and then "My-Lib-".
        return name.trim().replaceAll("[^\\p{L}\\p{N}_.~]+", "-");
    }

    public static String getLastUriPath(String path) {
        // One trailing slash is dropped first, so "a/b/" gives "b"; a path with no slash is
        // returned whole.
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public static void openURI(String uri) {
        MementoApp.app.getHostServices().showDocument(uri);
    }
}
