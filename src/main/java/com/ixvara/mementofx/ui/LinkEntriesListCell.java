/*
 * List cell for linked entries that shows, under the entry's titles, one label for each attribute
 * field that has a value. The base cell builds the graphic first; updateItem then finds the node
 * with id titlesLayout inside it and appends a VBox of labels built from the fields that the
 * callback returns for the entry.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.BooleanFieldController;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

public class LinkEntriesListCell extends EntriesListCell {

    Callback<Entry, List<EntryField>> attributesSource;



    public LinkEntriesListCell(EntriesListCellView.VisibleOptions visibleOptions, ContextMenu contextMenu,
                               Callback<Entry, List<EntryField>> attributesSource) {
        super(visibleOptions, contextMenu, e -> false, null);
        this.attributesSource = attributesSource;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null){
            // The callback must return a non-null list; when every field in it is empty, an empty
            // VBox is still appended.
            List<EntryField> attrFields = attributesSource.call(item);
            if (attrFields.size() > 0) {
                VBox attrVBox = new VBox();
                attrVBox.setId("attributes");
                Pane layout = (Pane) getGraphic().lookup("#titlesLayout");
                layout.getChildren().add(attrVBox);

                for (EntryField attrField : attrFields) {
                    if (!attrField.isEmptyValue()) {
                        String attrValue = attrField.getStringValue();
                        attrVBox.getChildren().add(createAttrLabel(attrField, attrValue));
                    }
                }
            }
        }
    }

    @NotNull
    private Label createAttrLabel(EntryField attrField, String strValue) {
        // When the template's title is shown, a field titled Size with value 42 reads "Size: 42";
        // otherwise it reads only "42".
        Label label = new Label(
                (isDisplayAttributeTitle(attrField.getTemplate()) ? attrField.getTemplate().getTitle() + ": " : "") + strValue);
        label.setStyle("-fx-font-size:13");
        return label;
    }

    private boolean isDisplayAttributeTitle(FieldTemplate attrTemplate) {
        // Boolean fields never show their title, even when the template asks for it.
        return attrTemplate.isDisplayTitle() && !(attrTemplate.getController() instanceof BooleanFieldController);
    }
}
