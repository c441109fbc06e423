/*
 * Uploads the file set with setFile as a multipart form post to the server's user-file endpoint,
 * and yields the "url" field of the JSON reply.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.MultipartContent;
import com.google.common.net.UrlEscapers;

import java.io.File;
import java.net.URLConnection;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.json.JSONObject;

/**
 * Uploads a file of the user (an image for a web page) and gives its URL.
 */
public class UploadUserFileService extends Service<String> {
    private File file;

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    protected Task<String> createTask() {
        // The file is captured when the task is built, so setFile must come before start or
        // restart.
        File file = this.file;
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                MultipartFormDataContent multipart = new MultipartFormDataContent();
                // The part's content type is guessed from the file name's extension; for an
                // unrecognised extension the guess is null.
                multipart.addPart(new MultipartContent.Part(new FileUploadContent(
                        URLConnection.guessContentTypeFromName(file.getName()), file)), "file", file.getName());
                // The session id is form-escaped so that characters such as & or + cannot break
                // the query string.
                String url = MementoAPI.GET.getMementoServerUrl() + "/user_file/upload?session="
                        + UrlEscapers.urlFormParameterEscaper().escape(MementoAPI.GET.getSessionId());
                HttpResponse response = CloudFilesManager.HTTP_TRANSPORT.createRequestFactory()
                        .buildPostRequest(new GenericUrl(url), multipart).execute();
                try {
                    // getString throws if the reply has no "url" key, and the task then fails.
                    return new JSONObject(response.parseAsString()).getString("url");
                } finally {
                    // Disconnecting in finally frees the connection even when parsing the reply
                    // throws.
                    response.disconnect();
                }
            }
        };
    }
}
