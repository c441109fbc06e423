/*
 * Shows an entry's fields as an editable form inside entryContainer and reads the edits back into
 * the same field objects. init must run before getArguments, because it creates the layout builder
 * and the field collection that getArguments walks.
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

	public void init(LocalLibrary library, Entry entry){
		EntryPages pages = new EntryPages();
		// Every field number goes on one default page, so the builder lays out all of the entry's
		// fields together.
		var pageField = EntryPages.createDefaultPage(entry.getFields().stream().map(EntryField::getNumber).collect(Collectors.toList()));
		pages.addPage(pageField);

		fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
		entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder).setEnableAutoCalc(false);
		argumentFields = entry.getFields();

		buildLayout(entry);
	}

	private void buildLayout(Entry entry){
		Node node = entryLayoutBuilder.build(entry);
		entryContainer.getChildren().setAll(node);
	}

	public Collection<EntryField> getArguments(){
		argumentFields.forEach(f -> {
			Node node = entryLayoutBuilder.getFieldNode(f);
			// A field with no built node keeps its value. For any other field, the edited value is
			// written back into the same EntryField objects that are then returned.
			if (node != null) f.getTemplate().getController().saveCardEdit(node, f);
		});
		return argumentFields;
	}
}
