/*
 * Builds a multipart/form-data body for the HTTP client, where each added part gets a
 * Content-Disposition header with its form name and an optional file name.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.MultipartContent;

/**
 * multipart/form-data body: each part named, as an HTML form sends it.
 */
public class MultipartFormDataContent extends MultipartContent {

    public MultipartFormDataContent() {
        // The base class's boundary goes into the media type, so the header matches the separators
        // written between parts.
        setMediaType(new HttpMediaType("multipart/form-data").setParameter("boundary", getBoundary()));
    }

    public MultipartFormDataContent addPart(Part part, String name, String fileName) {
        // Clearing Accept-Encoding leaves the part headers free of the gzip value that HttpHeaders
        // starts with.
        HttpHeaders headers = new HttpHeaders().setAcceptEncoding(null);
        // With name "file" and fileName "a.jpg" this writes form-data; name="file";
        // filename="a.jpg". A null fileName leaves out the filename parameter.
        headers.set("Content-Disposition", "form-data; name=\"" + name + "\""
                + (fileName != null ? "; filename=\"" + fileName + "\"" : ""));
        part.setHeaders(headers);
        addPart(part);
        return this;
    }
}
