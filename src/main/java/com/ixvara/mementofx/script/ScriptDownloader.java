/*
 * Fetches script text from a URL and keeps a copy in a "scripts" folder under the app directory,
 * laid out by host and URL path. A cached file is served straight from disk. Otherwise the
 * download runs on a shared single-thread executor, with a bounded wait, and the body is written
 * to the cache file before it is read back. Every failure returns null. refresh drops the cached
 * entries held by the triggers manager and the evaluator and deletes the file, so the next
 * getScriptReader downloads it again.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.SystemUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class ScriptDownloader{
    private static final Logger log = Logger.getLogger(ScriptDownloader.class.getName());
    /**
     * Static and single-threaded, so downloads from every instance run one at a time.
     */
    public static ExecutorService downloadService = Executors.newSingleThreadExecutor();
    private OkHttpClient client = new OkHttpClient();
    public ScriptDownloader(){
        // These per-connection limits apply inside the overall 10-second wait in getScriptReader.
        client.setReadTimeout(5, TimeUnit.SECONDS);
        client.setConnectTimeout(5, TimeUnit.SECONDS);
    }

    private File getScriptRepositoryDir() {
        return new File(SystemUtils.getAppDir() + "/scripts");
    }

    private File getScriptFile(String url) {
        URI uri = URI.create(url);
        File scriptsRootPath = new File(getScriptRepositoryDir(), uri.getHost());
        // Every '/' in the directory part becomes '_', so nested URL paths collapse into one
        // directory level under the host folder.
        File scriptDir = new File(scriptsRootPath, FilenameUtils.getPath(uri.getPath()).replaceAll(Pattern.quote("/"),"_"));
        return new File(scriptDir, FilenameUtils.getName(uri.getPath()));
    }

    public InputStreamReader getScriptReader(final String url) throws IOException {
        File file = getScriptFile(url);
        // A cached file is reused however old it is; only refresh removes it.
        if (file.exists()) {
            return new InputStreamReader(new FileInputStream(file));
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = client.newCall(request);
        // The call runs on the executor so that the caller's wait can be bounded by future.get.
        Future<Response> future = downloadService.submit(() -> {
            log.info("Begin download script from url: " + url);
            return call.execute();
        });

        Response response;
        try {
            // A timeout, an interruption or an IOException thrown by execute all land in the catch
            // below.
            response = future.get(10, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            // Both the HTTP call and the task are cancelled so that a hung request does not hold
            // the single worker thread and block later downloads.
            call.cancel();
            future.cancel(true);
            log.log(Level.SEVERE, "Can't download script from url: " + url, e);
            return null;
        }
        if (response.isSuccessful()) {
            log.info("Successful download script from url: " + url);
            // The whole body is read into memory and written using the platform default charset,
            // which matches the reader returned below.
            FileUtils.write(file, response.body().string());
            response.body().close();
            return new InputStreamReader(new FileInputStream(file));
        }
        else {
            // A non-success response writes nothing, so the next call attempts the download again.
            log.log(Level.SEVERE, "Can't download script from url: " + url + " response: " + response.code());
            response.body().close();
            return null;
        }
    }

    public void refresh(String url) {
        TriggersManager.INSTANCE.clearScriptLibraryCache(url);
        JavaScriptFieldEvaluator.clearScriptLibraryCache(url);

        File file = getScriptFile(url);
        if (file.exists()) {
            // The result of delete is ignored; if the file remains, the stale copy is served
            // again.
            file.delete();
        }
    }
}
