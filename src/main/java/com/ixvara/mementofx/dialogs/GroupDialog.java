/*
 * Lets the user choose fields to group a library by, and their order. It uses a ListSelectionView
 * built in code rather than from FXML. Fields whose controller reports isGrouped and which are not
 * already in the default options start on the available side in sorted order. The default fields
 * fill the grouping side in their saved order. On OK, getGroupOptions reads the grouping side back
 * into a new GroupOptions.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.Objects;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;

import org.controlsfx.control.ListSelectionView;

public class GroupDialog extends Dialog<GroupOptions> {

    private final ListSelectionView<FieldTemplate > listSelectionView;

    public GroupDialog(Map<String, FieldTemplate> libraryTemplates, GroupOptions defaultGroupOptions) {
        setTitle(CommonStrings.getString("group"));

        listSelectionView = new ListSelectionView<>();

        listSelectionView.setSourceHeader(new Label(CommonStrings.getString("sort.available_fields")));
        listSelectionView.setTargetHeader(new Label(CommonStrings.getString("group.group_order")));

        // Excluding fields that defaultGroupOptions already holds keeps a field from showing on
        // both sides. sorted() relies on FieldTemplate's natural ordering.
        libraryTemplates.values().stream().filter
                (template -> template.getController().isGrouped() && !defaultGroupOptions.isExists(template))
                .sorted().forEach(fieldTemplate ->
                listSelectionView.getSourceItems().add(fieldTemplate));

        // Each saved key is looked up in libraryTemplates, and keys with no matching template are
        // skipped instead of adding null items.
        defaultGroupOptions.getFields().stream().map(libraryTemplates::get)
                .filter(Objects::nonNull)
                .forEach(fieldTemplate -> listSelectionView.getTargetItems().add(fieldTemplate));

        listSelectionView.setCellFactory(listView -> new ListCell<FieldTemplate>() {
            @Override
            protected void updateItem(FieldTemplate fieldTemplate, boolean empty) {
                super.updateItem(fieldTemplate, empty);
                // Cells are reused, so empty cells must clear their text or an old title would
                // stay visible.
                setText(fieldTemplate != null ? fieldTemplate.getTitle() : null);
            }
        });

        getDialogPane().setContent(listSelectionView);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getGroupOptions() : null);
    }

    /**
     * Builds a fresh GroupOptions each call. Fields are added in grouping-side order, and that
     * order is the group order.
     */
    public GroupOptions getGroupOptions() {
        GroupOptions groupOptions = new GroupOptions();
        listSelectionView.getTargetItems().forEach(f -> groupOptions.getFields().add(f .getUuid()));
        return groupOptions;
    }
}
