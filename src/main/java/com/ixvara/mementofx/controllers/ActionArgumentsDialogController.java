/*
 * Shows an entry's fields as an editable form and writes the user's edits back into those same
 * field objects. init builds one default page that lists every field number of the entry, creates
 * an edit-mode layout builder and places the built layout in the container. getArguments then
 * reads each field's node back into its field, so init must run first.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class ActionArgumentsDialogController extends VBox {
	public AnchorPane entryContainer;
	private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;
	private EntryLayoutBuilder entryLayoutBuilder;
	private Collection<EntryField> argumentFields;

	public void init(LocalLibrary library, Entry entry) {
		EntryPages pages = new EntryPages();
		// The single page lists the field numbers in the order entry.getFields() returns them, so
		// every argument field gets a place on the form.
		pages.addPage(EntryPages.createDefaultPage(
			entry.getFields().stream().map(EntryField::getNumber).collect(Collectors.toList())));
		this.fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
		this.entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder, "edit_entry_layout_type");
		this.argumentFields = entry.getFields();

		buildLayout(entry);
	}

	private void buildLayout(Entry entry) {
		entryContainer.getChildren().setAll(entryLayoutBuilder.build(entry));
	}

	/**
	 * Fields that have no node in the layout keep their old values. The returned collection is the
	 * one taken from entry.getFields() during init, now holding the edited values.
	 */
	public Collection<EntryField> getArguments() 	{
		argumentFields.forEach(f -> {
			Node node = entryLayoutBuilder.getFieldNode(f);
			if (node != null) {
				//noinspection unchecked
				f.getTemplate().getController().saveCardEdit(node, f);
			}
		});
		return argumentFields;
	}
}
