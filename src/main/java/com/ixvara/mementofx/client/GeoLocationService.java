/*
 * Fetches this computer's location from the cloud server's geo_location path in the background and
 * parses lat and lng from the JSON answer. A non-success status ends the task with a null value
 * rather than a failure.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.json.JSONObject;

/**
 * Asks the cloud server where this computer is; the value is null when it does not know.
 */
public class GeoLocationService extends Service<GeoLocationService.GeoLocationResult> {

    public static class GeoLocationResult {
        private final double lat;
        private final double lng;

        public GeoLocationResult(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    @Override
    protected Task<GeoLocationResult> createTask() {
        return new Task<GeoLocationResult>() {
            @Override
            protected GeoLocationResult call() throws Exception {
                // The server URL is read each time a task runs, so a server change made between
                // restarts is used.
                var request = CloudFilesManager.HTTP_TRANSPORT.createRequestFactory()
                        .buildGetRequest(new GenericUrl(MementoAPI.GET.getMementoServerUrl() + "/geo_location"));
                // Without this, an error status would throw. Here it reaches the status check and
                // yields null, while network errors or a JSON answer without lat or lng still fail
                // the task.
                request.setThrowExceptionOnExecuteError(false);
                HttpResponse response = request.execute();
                try {
                    if (!response.isSuccessStatusCode()) return null;
                    JSONObject json = new JSONObject(response.parseAsString());
                    return new GeoLocationResult(json.getDouble("lat"), json.getDouble("lng"));
                } finally {
                    // The finally block releases the connection on every path, including the null
                    // return and parse errors.
                    response.disconnect();
                }
            }
        };
    }
}
