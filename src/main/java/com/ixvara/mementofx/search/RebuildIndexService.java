/*
 * Rebuilds the search index from scratch. It clears every document, then re-indexes each given
 * library that the database still holds and that is not encrypted, setting the task message to
 * that library's title. reindex attaches a ControlsFX ProgressDialog to this service before
 * starting it.
 */
package com.ixvara.mementofx.search;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.controlsfx.dialog.ProgressDialog;

public class RebuildIndexService extends Service<Void> {
	private List<LibraryDescriptor3> libraries;

	public RebuildIndexService(List<LibraryDescriptor3> libraries) {
		this.libraries = libraries;
	}

	@Override
	protected Task<Void> createTask() {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				Search.GET.deleteAll();

				// Libraries missing from the database or marked encrypted are skipped, so after
				// deleteAll their entries are absent from the index.
				libraries.stream()
						.filter(l->Database.DB.libraries().containsKey(l.mModel.mUUID) && !Database.DB.libraries().get(l.mModel.mUUID).isEncrypted())
						.forEach(l->{
							updateMessage(String.format(CommonStrings.getString("reindex.message"), l.mModel.mTitle));
							Search.GET.index(l.mModel.mUUID, Database.DB.entries(l.mModel.mUUID).values());
						});

				return null;
			}
		};
	}

	public void reindex() {
		// The dialog tracks this service's progress and message once start runs.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(CommonStrings.getString("reindex"));
		start();		
	}
}
