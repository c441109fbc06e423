/*
 * Fetches a properties file describing the latest desktop build on a background JavaFX task. When
 * the task succeeds, it compares the remote build number with the running app's and opens the
 * update dialog if the remote one is higher. Failures are only logged. checkNow clears the stored
 * ignore flag in the database and restarts the service, so a manual check runs a fresh request.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.UpdateDialog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CheckUpdateService extends Service<CheckUpdateService.UpdateInfo>
{
    private static final Logger log = Logger.getLogger(MementoAPI.class.getName());

    /**
     * Holds the downloaded key/value pairs as loaded by Properties.load, with typed getters for
     * the known keys.
     */
    public static class UpdateInfo extends Properties {


        public int getBuildNumber(){
            try {
                // A missing or non-numeric build_number gives 0, since parseInt throws
                // NumberFormatException on null too. A newer version is then not reported unless
                // the local build number is negative.
                return Integer.parseInt(getProperty("build_number"));
            }
            catch (NumberFormatException e){
                return 0;
            }
        }

        public String getBuildTime(){
            return getProperty("build_time");
        }

        public String getDownloadURL(){
            return getProperty("download");
        }

        public String getChangelogURL(){
            return getProperty("changelog");
        }

        public String getVersion(){
            return getProperty("version");
        }

        public boolean isNewVersion(){
            // Only build numbers are compared; the version strings are used just for logging and
            // display.
            return Integer.parseInt(MementoApp.app.getProperties().getProperty("build_number")) < getBuildNumber();
        }
    }

    @Override
    protected Task<UpdateInfo> createTask()
    {
        return new Task<UpdateInfo>() {
            @Override
            protected UpdateInfo call() throws Exception
            {
                OkHttpClient client = new OkHttpClient();

                // The system property update.url points it at another server.
                Request request = new Request.Builder()
                        .url(System.getProperty("update.url", "https://updates.example/desktop/update.properties"))
                        .build();

                Response response = client.newCall(request).execute();

                UpdateInfo prop = new UpdateInfo();
                try {
                    // The stream is closed in finally, whether or not parsing succeeds.
                    prop.load(response.body().byteStream());
                } finally {
                    response.body().close();
                }
                return prop;
            }
        };
    }

    @Override
    protected void failed() {
        super.failed();
        // A failed check is only logged; no dialog is shown.
        log.log(Level.WARNING,"Can't check latest version", getException());
    }

    /**
     * Removing update_ignore and committing before restart means the next result is not suppressed
     * by an earlier ignore choice. restart cancels any running check first.
     */
    public void checkNow() {
        Database.DB.mainOptionsString().remove("update_ignore");
        Database.DB.commit();
        restart();
    }

    @Override
    protected void succeeded()
    {
        super.succeeded();
        final UpdateInfo updateInfo = getValue();
        log.info("Latest version "+updateInfo.getVersion()+" Current "+MementoApp.app.getProperties().getProperty("version"));

        // getValue is read on the JavaFX thread in succeeded, so the dialog opens on that thread.
        if (updateInfo.isNewVersion()){
            UpdateDialog.open(updateInfo);
        }
    }



}
