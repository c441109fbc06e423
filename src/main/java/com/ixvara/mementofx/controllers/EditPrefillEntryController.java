/*
 * Lets the user edit a prefill entry: its name and a value for each field that supports prefill.
 * init builds a temporary Entry from the library's field templates, using the stored content where
 * the prefill has it and default content otherwise, and lays it out with the library's own pages.
 * getContent reads the controls back into those fields and returns their content keyed by template
 * UUID. init must run before getContent.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class EditPrefillEntryController extends AnchorPane {
    public TextField prefillName;
    public StackPane editPrefillLayout;

    private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;
    private EntryLayoutBuilder entryLayoutBuilder;
    private Collection<EntryField> fields;

    public EditPrefillEntryController() {
    }

    public void init(LocalLibrary library, PrefilledEntriesController.PrefillEntryModel entry) {
        // Two-way binding, so name edits go straight into the prefill model.
        prefillName.textProperty().bindBidirectional(entry.nameProperty());

        var content = entry.getContent();
        // Templates that do not support prefill are left out, so content stored for them does not
        // appear in what getContent returns.
        var tempEntry = Entry.create(
                ModelUtils.getFields(library.getUuid()).stream()
                        .filter(t -> t.getController().isSupportPrefill())
                        .map(t -> content.containsKey(t.getUuid()) ? new EntryField(t, content.get(t.getUuid())) : EntryField.createDefault(t))
                        .collect(Collectors.toList()),
                library.getUuid());

        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder).setEnableAutoCalc(false);
        editPrefillLayout.getChildren().setAll(entryLayoutBuilder.build(tempEntry));

        fields = tempEntry.getFields();
    }

    public Map<String, FieldContent> getContent() {
        fields.forEach(f -> {
            var node = entryLayoutBuilder.getFieldNode(f);
            // Fields with no rendered node keep the content they were created with.
            if (node != null) f.getTemplate().getController().saveCardEdit(node, f);
        });
        // Collectors.toMap throws if two fields share a template UUID.
        return fields.stream().collect(Collectors.toMap(f -> f.getTemplate().getUuid(), EntryField::getContent));
    }
}
