/*
 * Resolves a library URL to a library descriptor. It asks the server which library UUID the URL
 * belongs to, then fetches that library's rights, whose descriptor becomes the service value. A
 * non-success HTTP status fails the service with an HttpResponseException carrying the code and
 * message.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.utils.URIUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.http.client.HttpResponseException;

public class FindLibraryByURLService extends Service<LibraryDescriptor3>
{
    private String url;

    public FindLibraryByURLService() {}

    public FindLibraryByURLService setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    protected Task<LibraryDescriptor3> createTask() {
        return new Task<LibraryDescriptor3>() {
            @Override
            protected LibraryDescriptor3 call() throws Exception {

                OkHttpClient client = new OkHttpClient();

                // The URL is encoded with URIUtils.encodeURLSafe before it is put in the uri query
                // parameter.
                Request request = new Request.Builder()
                        .url(MementoAPI.GET.getMementoServerUrl() + "/get_lib_uuid?uri="+ URIUtils.encodeURLSafe(url))
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // The whole response body is read as the library UUID; string() also closes
                    // the body.
                    String libUUID = response.body().string();

                    MementoGetLibraryRightCommand3.GetLibraryRightResult slaveRight =
                            MementoAPI.GET.getRights(libUUID);
                    return slaveRight.getDescriptor();
                } else {
                    // The body is closed before throwing, so the connection is released on the
                    // error path too.
                    response.body().close();
                    throw new HttpResponseException(response.code(), response.message());
                }
            }

        };
    }


}
