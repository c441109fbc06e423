/*
 * Loads, on a background task, the JavaScript libraries of each configured repository path,
 * starting with an Embedded entry that lists moment.min.js. Each path becomes a Repository whose
 * getContentURL maps the GitHub address onto the contents API. The listing is fetched with an
 * OkHttp client backed by a disk cache and parsed with Gson, keeping only names ending in .js. A
 * repository that fails to load is logged and mapped to an empty list, so one bad path does not
 * fail the whole load. parseRepositoryContent is static and shared with
 * AddGitHubRepositoryService.
 */
package com.ixvara.mementofx.script.repos;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.utils.SystemUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadRepositoriesService extends Service<Map<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>> {
    private static final Logger log = Logger.getLogger(LoadRepositoriesService.class.getName());
    private OkHttpClient httpClient;

    public LoadRepositoriesService() {
        httpClient = new OkHttpClient();
        try {
            // The cache holds 1048576 bytes (1 MiB) under the app directory's scripts/cache
            // folder; if creating it throws, the stack trace is printed and the client runs
            // without a cache.
            Cache cache = new Cache(new File(SystemUtils.getAppDir() + "/scripts/cache"), 1048576);
            httpClient.setCache(cache);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Task<Map<Repository, List<LoadRepositoriesService.JavaScriptLibrary>>> createTask() {
        return new Task<Map<Repository, List<JavaScriptLibrary>>>() {
            @Override
            protected Map<Repository, List<JavaScriptLibrary>> call() throws Exception {
                return loadRepositories();
            }
        };
    }

    /**
     * Read by each task run; the default empty set makes a load return only the Embedded entry.
     * setRepositoriesPaths stores the caller's set itself.
     */
    private Set<String> repositoriesPaths = new HashSet<>();

    public void setRepositoriesPaths(Set<String> repositoriesPaths) {
        this.repositoriesPaths = repositoriesPaths;
    }


    private Map<Repository, List<JavaScriptLibrary>> loadRepositories() {
        // LinkedHashMap keeps insertion order, so Embedded comes first, followed by the paths in
        // the set's iteration order.
        Map<Repository, List<JavaScriptLibrary>> repositories = new LinkedHashMap<>();
        // The id has no https: prefix, so its title is the bare name, and it has no view URL.
        repositories.put(new Repository("Embedded"), Collections.singletonList(new JavaScriptLibrary("moment.min.js", null)));

        for (String path : repositoriesPaths) {
            Repository repo = new Repository(path);
            repositories.put(repo, loadRepositoryContent(repo));
        }
        return repositories;
    }

    private List<JavaScriptLibrary> loadRepositoryContent(Repository repo) {
        // Declared before the try so the catch can log it; it stays null if getContentURL threw.
        String contentURL = null;
        try {
            contentURL = repo.getContentURL();
            Request request = new Request.Builder()
                    .header("User-Agent", SystemUtils.getUserAgent())
                    .url(contentURL)
                    .build();
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // OkHttp's string() reads the body and closes it.
                return parseRepositoryContent(response.body().string());
            }
            log.log(Level.WARNING, "Can't load repository: " + repo.getTitle() + " content url: " + contentURL + " response: " + response.code() + " " + response.message());
            // On the failure path the body is closed explicitly to release the connection.
            response.body().close();
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't load repository: " + repo.getTitle() + " content url: " + contentURL, e);
        }

        return Collections.emptyList();
    }

    /**
     * Expects a top-level JSON array of content items. For example, items named "a.js" and
     * "README.md" yield one library, whose id is the item's download_url and whose view URL is its
     * html_url.
     */
    public static List<JavaScriptLibrary> parseRepositoryContent(String contentJson) throws IOException {
        List<GitHubContentItem> content = Arrays.asList(new Gson().fromJson(contentJson, GitHubContentItem[].class));
        List<JavaScriptLibrary> libraries = new ArrayList<>();
        for (GitHubContentItem c : content) {
            if (c.name.endsWith(".js")) {
                libraries.add(new JavaScriptLibrary(c.download_url, c.html_url));
            }
        }
        return libraries;
    }

    /**
     * The field names match the JSON keys, so Gson fills them by name.
     */
    public class GitHubContentItem {
        String name;
        String html_url;
        String download_url;
    }

    /**
     * The id is a download URL for repository libraries or a bare file name for embedded ones.
     */
    public static class JavaScriptLibrary implements ITitledObject {
        private String id;
        private String viewUrl;

        public JavaScriptLibrary(String id, String viewUrl) {
            this.id = id;
            this.viewUrl = viewUrl;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return id.startsWith("https:") ? FilenameUtils.getName(id) : id;
        }

    }


    public static class Repository implements ITitledObject {
        private String path;

        public Repository(String path) {
            this.path = path;
        }

        @Override
        public String getTitle() {
            return path;
        }

        public String getPath() {
            return path;
        }

        /**
         * True for any path starting with https:, and false for the Embedded repository.
         */
        public boolean isGithub() {
            return path.startsWith("https:");
        }

        public String getContentURL() throws URISyntaxException {
            URI uri = new URI(path);
            String[] pathSegments = uri.getPath().substring(1).split(Pattern.quote("/"));
            String owner = pathSegments[0];
            String repo = pathSegments[1];
            // With only owner and repo, dir is empty and the URL ends in "/contents/", which lists
            // the repository root.
            String dir = pathSegments.length > 2 ? CommonUtils.join("/", Arrays.asList(Arrays.copyOfRange(pathSegments, 2, pathSegments.length))) : "";

            // The system property scripts.github.api.url points the lookup at another server.
            return System.getProperty("scripts.github.api.url", "https://api.github.com/") + "repos/" + owner + "/" + repo + "/contents/" + dir;
        }
    }
}
