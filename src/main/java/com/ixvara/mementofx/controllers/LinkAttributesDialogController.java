/*
 * Shows an editable form for a set of link attribute fields and hands the edited values back. init
 * builds one default page from the fields' numbers and lays it out for a new Entry created from
 * those fields. It keeps the field builder, whose validation drives createSaveButtonDisabled.
 * getAttributes then copies what was typed into each field object, so init must run first.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class LinkAttributesDialogController extends VBox {
    public AnchorPane entryContainer;
    private EntryLayoutBuilder entryLayoutBuilder;
    private List<EntryField> attrFields;
    private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;

    public void init(LocalLibrary library, List<EntryField> attrFields){
        this.attrFields = attrFields;

        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(attrFields.stream().map(EntryField::getNumber).collect(Collectors.toList())));
        fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder, "edit_entry_layout_type");

        buildLayout(Entry.create(attrFields, library.getUuid()));
    }


    private void buildLayout(Entry entry) {
        entryContainer.getChildren().setAll(entryLayoutBuilder.build(entry));
    }

    /**
     * Writes the edited values into the same EntryField objects passed to init and returns that
     * list. A field with no node in the layout keeps its earlier value.
     */
    public Collection<EntryField> getAttributes(){
        attrFields.forEach(f -> {
            Node node = entryLayoutBuilder.getFieldNode(f);
            if(node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        });
        return attrFields;
    }

    /**
     * True while the field builder's validation result is false.
     */
    public BooleanBinding createSaveButtonDisabled() {
        return Bindings.not(fieldBuilder.getValidatorResultValue());
    }
}
