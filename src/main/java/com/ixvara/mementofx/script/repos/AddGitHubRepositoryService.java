/*
 * Checks that an address is an https GitHub URL with at least an owner and a repository segment,
 * then fetches that repository's directory listing on a background task. It returns the repository
 * paired with the JavaScript libraries found in it. The url field is read inside call, so setUrl
 * must run before the service starts; it returns the service for chaining. A rejected address or
 * failed request ends the task with an IOException carrying a localized message.
 */
package com.ixvara.mementofx.script.repos;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.util.Pair;

public class AddGitHubRepositoryService extends Service<Pair<LoadRepositoriesService.Repository,List<LoadRepositoriesService.JavaScriptLibrary> >> {
	private String url;

	public AddGitHubRepositoryService() {
	}

	public AddGitHubRepositoryService setUrl(String url) {
		this.url = url;
		return this;
	}

	@Override
	protected Task<Pair<LoadRepositoriesService.Repository,List<LoadRepositoriesService.JavaScriptLibrary>>> createTask() {
		return new Task<Pair<LoadRepositoriesService.Repository,List<LoadRepositoriesService.JavaScriptLibrary>>>() {
			@Override
			protected Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>> call() throws Exception {
				URI uri = new URI(url);
				// For example, a path of "/owner/repo" becomes "owner/repo" and splits into 2
				// segments, which passes, while "/owner" yields 1 segment and is rejected.
				if (!("github.com".equals(uri.getHost()) && "https".equals(uri.getScheme())) || uri.getPath().substring(1).split(Pattern.quote("/")).length < 2) {
					throw new IOException(CommonStrings.getString("script.js_libraries.repo.error.location"));
				}

				LoadRepositoriesService.Repository repo = new LoadRepositoriesService.Repository(url);
				HttpResponse response;
				try {
					response = HttpClientHelper.get(repo.getContentURL());
					if (response.isSuccessStatusCode()) {
						return new Pair<>(repo,LoadRepositoriesService.parseRepositoryContent(response.parseAsString()));
					}
				} catch (HttpResponseException e) {
					// A non-success status that the client raises as HttpResponseException is
					// reported with its status message.
					throw new IOException(String.format(CommonStrings.getString("script.js_libraries.repo.error.not_found"), e.getStatusMessage()));
				}

				// Reached when the response came back without a success status and without
				// throwing.
				throw new IOException(String.format(CommonStrings.getString("script.js_libraries.repo.error.not_found"), response.getStatusMessage()));
			}
		};
	}

}
