/*
 * Edits several entries at once with the shared edit form set to bulk mode. Save copies the value
 * of each field the user marked into the matching field of every entry, then persists each entry.
 * Afterwards it indexes the entries for search unless the library is encrypted, pushes them to the
 * server, closes the form and posts a library refresh event.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.scene.Node;

public class BulkEditEntriesController extends EditEntryControllerBase {
	private List<Entry> entries;

	public BulkEditEntriesController(List<Entry> entries) {
		this.entries = entries;
	}

	@Override
	protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
		EntryLayoutBuilder builder = super.createEntryLayoutBuilder(library, entry, fieldBuilder);
		builder.setBulkEdit(true);
		return builder;
	}

	@Override
	protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
		// The value is always false, so Save stays enabled and no per-field check blocks a bulk
		// save.
		return Bindings.createBooleanBinding(() -> false);
	}

	public void onClickSave(ActionEvent actionEvent) {
		entries.forEach(entry -> {
			// Only fields whose bulk-edit flag is true are written; unmarked fields keep each
			// entry's own value.
			entryLayoutBuilder.getBulkEditFields().entrySet().stream().filter(e -> e.getValue().get()).forEach(e -> {
				EntryField f = entry.getField(e.getKey());
				@SuppressWarnings("unchecked")
				Node node = entryLayoutBuilder.getFieldNode(f);
				if (node != null) {
					//noinspection unchecked
					f.getTemplate().getController().saveCardEdit(node, f);
				}
			});
			entry.persist();
		});
		// Encrypted libraries are not added to the search index.
		if (!library.isEncrypted()) {
			Search.GET.batchIndex(library.getUuid(), entries);
		}
		new PushEntriesService(library).start();
		close();
		// The refresh is posted after the form closes, so the library view reloads the saved
		// entries.
		MementoApp.app.getEventBus().post(new RefreshLibraryEvent(library)).now();
	}
}
