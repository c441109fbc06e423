/*
 * Two operations: one maps a path to a string, the other maps a URL to a string and can throw
 * IOException.
 */
package com.ixvara.droidbase.utils;

import java.io.IOException;

public interface IHttpRequestFactory {
    String getLastPathSegment(String path);

    String get(String url) throws IOException;
}
