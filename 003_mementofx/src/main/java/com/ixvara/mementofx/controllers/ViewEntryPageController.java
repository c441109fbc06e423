/*
 * Builds the on-screen view of one entry's fields inside the fieldsContainer VBox, either
 * read-only or editable depending on the field builder. setEntry resets the shared state, picks
 * the entry's fields by page and visibility, optionally adds a grid pane, then calls addField for
 * each kept field in sorted order. addField makes a title node and a value node, wraps them in a
 * pane chosen by title position, and appends it to currentPane. currentPane is state shared across
 * those calls: a subheader field sends the fields after it into its titled pane. In bulk edit,
 * titles become check boxes whose selected properties the caller reads through
 * getBulkIncludeFields.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.ui.EntryDecorator;
import com.ixvara.mementofx.ui.EntryGridLayoutBuilder;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

public class ViewEntryPageController extends AnchorPane {
    public static final int _TITLE_LABEL_WIDTH = 100;
    public static final int _TITLE_LABEL_SPACE = 20;
    /**
     * Works out to 100 + 20 = 120, the offset from a field's left edge to its value when the title
     * sits to the left at default sizes.
     */
    public static final int VALUE_LABEL_LEFT_MARGIN = _TITLE_LABEL_WIDTH + _TITLE_LABEL_SPACE;

    @FXML VBox fieldsContainer;

    private EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder;
    private EntryDecorator pageDecorator;
    private FieldControllerBase.FieldTitlePosition titlePosition;
    /**
     * Called with false to read fields and relations, and with true only in the callback handed to
     * card supervisors.
     */
    private Function<Boolean, Entry> entry;
    private boolean bulkEdit;
    /**
     * Keyed by template UUID; filled by createFieldTitleNode only in bulk edit and cleared at the
     * start of every setEntry.
     */
    private Map<String, BooleanProperty> bulkIncludeFields = new HashMap<>();
    /**
     * Pane that the next addField appends to: the container, the grid pane, or the content of the
     * latest subheader.
     */
    private Pane currentPane;
    private int titleLabelWidth = _TITLE_LABEL_WIDTH;
    /**
     * Gap between title and value in the left-title layouts; unlike titleLabelWidth, setEntry does
     * not change it.
     */
    private int titleLabelSpace = _TITLE_LABEL_SPACE;
    /**
     * Set only when the decorator asks for more than one column; otherwise fields stack directly
     * in the VBox.
     */
    private EntryGridLayoutBuilder gridLayoutBuilder = null;

    /**
     * Returns a map from each shown field's template UUID to its value node; if two kept fields
     * shared a UUID, Collectors.toMap would throw IllegalStateException.
     */
    public Map<String, Node> setEntry(Function<Boolean, Entry> entry, EntryPages.EntryPage page,
                                      EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder, boolean bulkEdit,
                                      final int titleLabelWidth,
                                      final EntryDecorator pageDecorator){
        this.bulkEdit = bulkEdit;
        this.titleLabelWidth = titleLabelWidth;
        this.entry = entry;
        this.fieldBuilder = fieldBuilder;
        this.pageDecorator = pageDecorator;
        this.titlePosition = pageDecorator.titlePosition();
        this.bulkIncludeFields.clear();

        // Clearing makes repeated calls replace the view instead of stacking a second copy below
        // the first.
        fieldsContainer.getChildren().clear();
        currentPane = fieldsContainer;

        // A null page keeps every field; otherwise only fields whose template number is in the
        // page's indexes, so indexes {1, 3} keep fields numbered 1 and 3, and then only if their
        // controller says they are visible.
        var fields = entry.apply(false).getSortedFields()
                .stream().filter(field -> (page == null || page._fieldIndexes.contains(field.getTemplate().getNumber()))
                        && field.getTemplate().getController().isVisible(field))
                .toList();

        this.gridLayoutBuilder = pageDecorator.columns() > 1
                ? new EntryGridLayoutBuilder(pageDecorator.columns()) : null;

        if (gridLayoutBuilder != null) {
            // The grid is built from the page-filtered list, before the stricter filter below
            // drops empty or non-bulk fields.
            currentPane = gridLayoutBuilder.build(fields);
            fieldsContainer.getChildren().add(currentPane);
        }

        // A field is shown if the builder builds it or the decorator shows empty fields; in bulk
        // edit its controller must also support bulk edit. addField runs inside the collector, so
        // the panes are added in the list's order.
        @NotNull Map<String, Node> fieldsMap = fields.stream()
                .filter(field -> (fieldBuilder.iBuildField(field) || pageDecorator.displayEmpty()) && 
                        (!bulkEdit || field.getController().isSupportBulkEdit()))
                .collect(Collectors.toMap(f -> f.getTemplate().getUuid(), this::addField));
        return fieldsMap;
    }


    /**
     * Needs setEntry to have run first, since it reads the stored entry function; the related
     * entries pane goes below all fields.
     */
    public void addRelatedEntries(LocalLibrary library, FieldTemplate masterField, boolean multiple, EntryPages.EntryPage page) {
        FXMLLoaderHelper<RelatedEntriesController> loader = new FXMLLoaderHelper<>("/views/related_entries.fxml");
        loader.getController().init(library, entry.apply(false), masterField, multiple, page);
        fieldsContainer.getChildren().add(loader.getLayout());
    }

    private Node addField(EntryField field) {
        // A subheader always goes into the top-level container, so it never nests inside the
        // previous subheader's pane or the grid.
        if (field.getTemplate().getController() instanceof SubheaderFieldController) {
            currentPane = fieldsContainer;
        }


        Node fieldTitleLabel = createFieldTitleNode(field);
        FieldControllerBase fieldController = field.getTemplate().getController();

        // The builder receives the pane the field will end up in.
        Node fieldValueNode = fieldBuilder.createField(fieldController, field, currentPane);
        Pane fieldPane = createFieldPane(field, fieldTitleLabel, fieldController, fieldValueNode);

        var jsonOptions = field.getTemplate().getController().getJsonOptions(field.getTemplate());

        // The description sits 5 pixels above or below the field pane, as its options ask.
        if (fieldBuilder.isShowFieldDescription(jsonOptions)) {
            fieldPane = jsonOptions.isShowDescriptionAtBottom() ?
                    new VBox(5d, fieldPane, createFieldDescriptionNode(jsonOptions.description)):
                    new VBox(5d, createFieldDescriptionNode(jsonOptions.description), fieldPane);
        }

        currentPane.getChildren().add(fieldPane);
        // Ties the value node's visibility to its wrapper, so hiding the wrapper also hides the
        // value.
        fieldValueNode.visibleProperty().bind(fieldPane.visibleProperty());

        // The cast expects a subheader's value node to be a TitledPane whose content is a Pane.
        if (field.getTemplate().getController() instanceof SubheaderFieldController) {
            // fields after a subheader go into its titled pane
            currentPane = (Pane) ((TitledPane) fieldValueNode).getContent();
        } else if (field.getTemplate().getController() instanceof EntryLayoutBuilder.IEntryFieldCardSupervisor) {
            ((EntryLayoutBuilder.IEntryFieldCardSupervisor) field.getTemplate().getController()).
                    supervisorEntryFieldView(currentPane, fieldValueNode, field, () -> entry.apply(true));
        }

        // The copy menu is added only to non-editable views and only when the field's controller
        // asks for it.
        if (!fieldBuilder.isEditable() && field.getController().isDefaultViewCopyValue()) {
            addCopyContextMenu(fieldValueNode, field);
        }

        if (gridLayoutBuilder != null) {
            gridLayoutBuilder.onProcess(field, fieldPane);
        }

        // Callers get the value node, not the wrapper pane.
        return fieldValueNode;
    }

    private void addCopyContextMenu(Node node, EntryField field) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyItem = new MenuItem(CommonStrings.getString("copy"));
        copyItem.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            // The value is read when the item is clicked, so it is the field's string value at
            // that moment.
            content.putString(field.getStringValue());
            clipboard.setContent(content);
        });
        contextMenu.getItems().add(copyItem);

        // Controls have their own context menu property; other nodes show the menu at the
        // pointer's screen position on request.
        if (node instanceof Control control) {
            control.setContextMenu(contextMenu);
        } else {
            node.setOnContextMenuRequested(e -> contextMenu.show(node, e.getScreenX(), e.getScreenY()));
        }
    }

    /**
     * With a grid layout the container holds the grid pane, so this is false even when no field
     * was kept.
     */
    public boolean isEmpty() {
        return fieldsContainer.getChildren().isEmpty();
    }

    private Pane createFieldPane(EntryField field, Node fieldTitleLabel, FieldControllerBase fieldController, Node fieldValueNode) {
        // A NONE from the builder always wins; otherwise a decorator position other than null or
        // DEFAULT overrides, so builder LEFT with decorator ABOVE gives ABOVE, while builder NONE
        // with decorator ABOVE stays NONE.
        var defaultTitlePosition = fieldBuilder.getTitlePosition(fieldController, field);
        if (defaultTitlePosition != FieldControllerBase.FieldTitlePosition.NONE && titlePosition != null && !titlePosition.equals(FieldControllerBase.FieldTitlePosition.DEFAULT)) {
            defaultTitlePosition = titlePosition;
        }

        // NONE, DEFAULT and any other unlisted position fall to the default branch, which shows
        // the value with no title.
        switch (defaultTitlePosition) {
            case LEFT -> {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.BASELINE_LEFT);
                return hBox;
            }
            case LEFT_TOP -> {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.TOP_LEFT);
                return hBox;
            }
            case LEFT_CENTER -> {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.CENTER_LEFT);
                return hBox;
            }
            case ABOVE -> {
                if (fieldTitleLabel instanceof Label label) {
                    label.setMaxWidth(Double.POSITIVE_INFINITY);
                }
                return new VBox(5d, fieldTitleLabel, fieldValueNode);
            }
            // The hidden title still takes its width, so the value lines up with values of titled
            // fields.
            case INVISIBLE_LEFT -> {
                var hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.BASELINE_LEFT);
                fieldTitleLabel.setVisible(false);
                return hBox;
            }
            default -> {
                return new VBox(fieldValueNode);
            }
        }
    }

    private Node createFieldDescriptionNode(String description) {
        Label label = new Label(description);
        label.setWrapText(true);
        label.setStyle("-fx-font-size:1.0em; -fx-font-style: italic;");
        return label;
    }

    private Node createFieldTitleNode(EntryField field) {
        Labeled fieldTitleLabel;

        // The check box's selected property is what records whether this field takes part in the
        // bulk edit.
        if (bulkEdit) {
            fieldTitleLabel = new CheckBox();
            bulkIncludeFields.put(field.getTemplate().getUuid(), ((CheckBox) fieldTitleLabel).selectedProperty());
        } else {
            fieldTitleLabel = new Label();
            fieldTitleLabel.setAlignment(Pos.BASELINE_LEFT);
            fieldTitleLabel.setWrapText(true);
        }

        fieldTitleLabel.setText(field.getTemplate().getTitle());
        fieldTitleLabel.setStyle("-fx-font-size:1.0em; -fx-text-fill: #777777");

        // With the required mark, the fixed width goes on the box holding title and star rather
        // than on the title itself.
        if (fieldBuilder.isShowRequiredMark() && field.getTemplate().isRequired() && !bulkEdit) {
            var requiredLabel = new Label("*");
            requiredLabel.setStyle("-fx-font-size:0.8em; -fx-text-fill: #FF0000");

            var hBox = new HBox(5.d, fieldTitleLabel, requiredLabel);
            hBox.setPrefWidth(titleLabelWidth);
            hBox.setMinWidth(titleLabelWidth);

            return hBox;
        }

        fieldTitleLabel.setPrefWidth(titleLabelWidth);
        fieldTitleLabel.setMinWidth(titleLabelWidth);

        return fieldTitleLabel;
    }

    /**
     * Returns the live map, not a copy; its contents change on the next setEntry.
     */
    public Map<String, BooleanProperty> getBulkIncludeFields() {
        return bulkIncludeFields;
    }

}
