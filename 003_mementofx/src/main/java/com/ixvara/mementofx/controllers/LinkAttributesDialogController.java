/*
 * Builds an editable form for a list of link attribute fields and hands the edited fields back.
 * init wraps the fields in a single default page made from their numbers, creates a temporary
 * Entry for the library and renders it into entryContainer. getAttributes then writes each
 * rendered control's value back into its field through that field template's controller. init must
 * run before getAttributes or createSaveButtonDisabled, since both use the builders it creates.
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
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class LinkAttributesDialogController extends VBox {
    public AnchorPane entryContainer;
    private EntryLayoutBuilder entryLayoutBuilder;
    private List<EntryField> attrFields;
    private EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder;

    public LinkAttributesDialogController() {
    }

    public void init(LocalLibrary library, List<EntryField> attrFields) {
        this.attrFields = attrFields;
        EntryPages pages = new EntryPages();
        // One page listing every attribute field by number, so all fields show together instead of
        // following the library's own page layout.
        pages.addPage(EntryPages.createDefaultPage(attrFields.stream().map(EntryField::getNumber).collect(Collectors.toList())));
        fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        entryLayoutBuilder = new EntryLayoutBuilder(pages, library, fieldBuilder).setEnableAutoCalc(false);
        buildLayout(Entry.create(attrFields, library.getUuid()));
    }

    private void buildLayout(Entry entry) {
        entryContainer.getChildren().setAll(entryLayoutBuilder.build(entry));
    }

    public Collection<EntryField> getAttributes() {
        attrFields.forEach(f -> {
            var node = entryLayoutBuilder.getFieldNode(f);
            // Fields with no rendered node keep their value; the same list objects are changed in
            // place and returned.
            if (node != null) f.getTemplate().getController().saveCardEdit(node, f);
        });
        return attrFields;
    }

    public BooleanBinding createSaveButtonDisabled() {
        // Save stays disabled while the field builder's validation result is false.
        return Bindings.not(fieldBuilder.getValidatorResultValue());
    }
}
