/*
 * Builds the field rows of one entry page inside fieldsContainer, optionally limited to one page
 * and switched to bulk-edit checkboxes. setEntry resets the shared state (entry, builder,
 * currentPane, bulkIncludeFields), filters the entry's sorted fields and runs addField on each in
 * order. addField makes a title node, asks the field builder for the value node and wraps both in
 * a row laid out by title position. A subheader field redirects currentPane so the rows after it
 * land in its collapsible content. addRelatedEntries reads the stored entry, so it only works
 * after setEntry.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ViewEntryPageController extends AnchorPane {
  public static final int TITLE_LABEL_WIDTH = 100;
  public static final int TITLE_LABEL_SPACE = 20;
  /**
   * The title column is 100 wide plus a 20 gap, so value content starts 120 from the row's left
   * edge.
   */
  public static final int VALUE_LABEL_LEFT_MARGIN = TITLE_LABEL_WIDTH+TITLE_LABEL_SPACE;

  @FXML
  VBox fieldsContainer;
  private EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder;
  private Entry entry;
  private boolean bulkEdit;

  /**
   * Filled only in bulk edit, keyed by template UUID, holding each title checkbox's selected
   * property so callers can see which fields to include.
   */
  private Map<String, BooleanProperty> bulkIncludeFields = new HashMap<>();


  /**
   * Pane that new rows are appended to: fieldsContainer at first, then the content of the latest
   * subheader.
   */
  private Pane currentPane;

  public Map<String, Node> setEntry(Entry entry,
                                    EntryPages.EntryPage page,//null for all pages
                                    EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder,
                                    boolean bulkEdit) {
    this.bulkEdit = bulkEdit;
    this.entry = entry;
    this.fieldBuilder = fieldBuilder;
    // Cleared so checkboxes from a previously shown entry do not stay in the map.
    this.bulkIncludeFields.clear();

    fieldsContainer.getChildren().clear();
    // Reset so a subheader left open by the previous call does not capture the new rows.
    currentPane = fieldsContainer;
    // The stream is sequential, so addField runs in sorted field order, which the currentPane
    // switching depends on; two kept fields with the same template UUID would make toMap throw
    // IllegalStateException.
    return entry.getSortedFields().stream().
            filter(field -> fieldBuilder.iBuildField(field)
                    && field.getTemplate().getController().isVisible(field)
                    && (page == null || page._fieldIndexes.contains(field.getTemplate().getNumber()))).
            collect(Collectors.toMap(f -> f.getTemplate().getUuid(), this::addField));
  }

  /**
   * Appends a related-entries view below the fields; it uses the entry stored by the last setEntry
   * call.
   */
  public void addRelatedEntries(LocalLibrary library, FieldTemplate masterField, boolean multiple) {
    FXMLLoaderHelper<RelatedEntriesController> loader = new FXMLLoaderHelper<>("/views/related_entries.fxml");
    loader.getController().init(library, this.entry, masterField, multiple);
    fieldsContainer.getChildren().add(loader.getLayout());
  }

  private Node addField(final EntryField field) {
    // A subheader closes the previous subheader section, so its own row goes into the top-level
    // container.
    if (field.getTemplate().getController() instanceof SubheaderFieldController) {
      currentPane = fieldsContainer;
    }

    Node fieldTitleLabel = createFieldTitleNode(field);

    final FieldControllerBase fieldController = field.getTemplate().getController();
    final Node fieldValueNode = fieldBuilder.createField(fieldController, field, currentPane);

    final Pane fieldPane = createFieldPane(field, fieldTitleLabel, fieldController, fieldValueNode);

    currentPane.getChildren().add(fieldPane);
    // Hiding a row also hides its value node, since the value node's visibility follows the row.
    fieldValueNode.visibleProperty().bind(fieldPane.visibleProperty());

    // fields after a subheader go into its collapsible content
    if (field.getTemplate().getController() instanceof SubheaderFieldController) {
      // Casts assume a subheader's value node is a TitledPane whose content is a Pane; all fields
      // until the next subheader are added there.
      currentPane = (Pane) ((TitledPane)fieldValueNode).getContent();
    }
    return fieldValueNode;
  }

  public boolean isEmpty() {
    return fieldsContainer.getChildren().isEmpty();
  }

  /**
   * LEFT, LEFT_TOP and LEFT_CENTER put the title beside the value with different vertical
   * alignment, ABOVE stacks them 5 apart, and any other position shows only the value, leaving the
   * title node unused.
   */
  private Pane createFieldPane(EntryField field, Node fieldTitleLabel, FieldControllerBase fieldController, Node fieldValueNode) {
    switch (fieldBuilder.getTitlePosition(fieldController, field)) {
      case LEFT: {
        HBox hBox = new HBox(TITLE_LABEL_SPACE, fieldTitleLabel, fieldValueNode);
        hBox.setAlignment(Pos.BASELINE_LEFT);
        return hBox;
      }
      case LEFT_TOP: {
        HBox hBox = new HBox(TITLE_LABEL_SPACE, fieldTitleLabel, fieldValueNode);
        hBox.setAlignment(Pos.TOP_LEFT);
        return hBox;
      }
      case LEFT_CENTER: {
        HBox hBox = new HBox(TITLE_LABEL_SPACE, fieldTitleLabel, fieldValueNode);
        hBox.setAlignment(Pos.CENTER_LEFT);
        return hBox;
      }
      case ABOVE: {
        return new VBox(5, fieldTitleLabel, fieldValueNode);
      }
      default: {
        return new VBox(fieldValueNode);
      }
    }
  }

  private Node createFieldTitleNode(EntryField field) {
    Node fieldTitleLabel;
    if (bulkEdit) {
      fieldTitleLabel = new CheckBox();
      // Only in bulk edit the title is a checkbox, and its selected property is recorded under the
      // template UUID.
      bulkIncludeFields.put(field.getTemplate().getUuid(), ((CheckBox)fieldTitleLabel).selectedProperty());
    } else {
      fieldTitleLabel = new Label();
      ((Labeled)fieldTitleLabel).setAlignment(Pos.BASELINE_LEFT);
      ((Labeled)fieldTitleLabel).setWrapText(true);
    }
    ((Labeled)fieldTitleLabel).setText(field.getTemplate().getTitle());
    ((Labeled)fieldTitleLabel).setStyle("-fx-font-size:14; -fx-text-fill: #777777");

    // The red star is left out in bulk edit; when shown, the label and star share an HBox held at
    // the 100 title width, otherwise the label itself gets that width.
    if (fieldBuilder.isShowRequiredMark() && field.getTemplate().isRequired() && !bulkEdit) {
      Label requiredLabel = new Label("*");
      requiredLabel.setStyle("-fx-font-size:12; -fx-text-fill: #FF0000");
      HBox hBox = new HBox(5, fieldTitleLabel, requiredLabel);
      hBox.setPrefWidth(TITLE_LABEL_WIDTH);
      hBox.setMinWidth(TITLE_LABEL_WIDTH);
      fieldTitleLabel = hBox;
    } else {
      ((Labeled)fieldTitleLabel).setPrefWidth(TITLE_LABEL_WIDTH);
      ((Labeled)fieldTitleLabel).setMinWidth(TITLE_LABEL_WIDTH);
    }
    return fieldTitleLabel;
  }

  /**
   * Returns the live map, so it reflects the most recent setEntry call.
   */
  public Map<String, BooleanProperty> getBulkIncludeFields() {
    return bulkIncludeFields;
  }
}
