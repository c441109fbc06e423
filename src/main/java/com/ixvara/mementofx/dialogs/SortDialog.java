/*
 * Lets the user build an ordered list of sort fields, each ascending or descending, and returns it
 * as SortOptions when OK is pressed. The left list holds sortable fields not already in the
 * defaults, plus the creation-time pseudo field if unused. The right list is preloaded from the
 * defaults in their order. Per-field direction lives in sortOrderByField, keyed by uuid. The radio
 * buttons under the right list edit the selected item's direction, and the cells show it as an
 * arrow. The selection listener that drives the radio buttons needs the skin, so attaching it is
 * retried when the skin changes.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.resources.CommonStrings;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.util.Pair;

import org.controlsfx.control.ListSelectionView;

public class SortDialog extends Dialog<SortOptions> {

    private RadioButton sortOrderAsc;
    private RadioButton sortOrderDesc;
    private final ListSelectionView<FieldTemplate> listSelectionView;
    /**
     * Set once the target-list selection listener is attached, so later calls cannot add a second
     * one.
     */
    private boolean initTargetList = false;
    /**
     * Currently selected item of the target list, or null; the toggle listener writes its
     * direction.
     */
    private FieldTemplate selectTargetField;
    /**
     * Maps uuid to SortOptions.ASC or DESC; a missing entry counts as ascending both in the cell
     * arrow and in getSortOptions. Entries of fields moved back to the source list are kept but
     * ignored, since only target items are read.
     */
    private Map<String, Integer> sortOrderByField = new HashMap<>();
    /**
     * True while the selection listener syncs the radio buttons, so that sync does not rewrite the
     * map or replace a list item.
     */
    private boolean sortOrderToggleSkip;

    public SortDialog(Map<String, FieldTemplate> fields, SortOptions defaultSortOptions) {
        setTitle(CommonStrings.getString("sort"));
        listSelectionView = new ListSelectionView<>();

        listSelectionView.setSourceHeader(new Label(CommonStrings.getString("sort.available_fields")));
        listSelectionView.setTargetHeader(new Label(CommonStrings.getString("sort.sort_order")));
        // Creates the radio buttons before any selection listener that enables or selects them can
        // be attached.
        optionSortOrderButtons();

        // Fields already in the defaults go to the target list instead, so no field appears in
        // both lists.
        fields.values().stream().filter(f -> f.getController().isSorted() && !defaultSortOptions.isExists(f))
                .sorted().forEach(f -> listSelectionView.getSourceItems().add(f));

        FieldTemplate createDateFakeField = new FieldTemplate("sort_by_date", CommonStrings.getString("sort.creation_time"));

        // Default entries whose key names neither a known field nor the date pseudo field are
        // dropped; the date key maps to the pseudo field through getOrDefault. The attach attempt
        // returns early while the view has no skin.
        defaultSortOptions.getSort().stream().filter(so -> fields.containsKey(so.getKey()) || "sort_by_date".equals(so.getKey())).forEach(so -> {
            optionTargetListView();

            listSelectionView.getTargetItems().add(fields.getOrDefault(so.getKey(), createDateFakeField));
            sortOrderByField.put(so.getKey(), so.getValue());
        });

        // The creation-time pseudo field keeps its place among the default sort fields in the
        // target list.
        if (!defaultSortOptions.isExists(createDateFakeField)) {
            listSelectionView.getSourceItems().add(createDateFakeField);
        } else {
            sortOrderByField.put("sort_by_date", defaultSortOptions.getSortOrder(createDateFakeField));
        }


        // One factory serves both lists; the arrow is added only for items currently in the target
        // list.
        listSelectionView.setCellFactory(view -> new ListCell<FieldTemplate>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null) {
                    if (listSelectionView.getTargetItems().contains(item)) {
                        Integer order = sortOrderByField.get(item.getUuid());
                        String orderSymbol = order == null || order == SortOptions.ASC ? "\u2191": "\u2193"; //UP or DOWN arrows
                        setText(item.getTitle() + " "+ orderSymbol);
                    } else
                        setText(item.getTitle());
                } else {
                    setText("");
                }
            }
        });

        // The skin is usually created only once the view is shown, so this listener is where the
        // selection listener normally gets attached.
        listSelectionView.skinProperty().addListener((InvalidationListener) observable -> optionTargetListView());
        getDialogPane().setContent(listSelectionView);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        setResultConverter(buttonType -> buttonType != ButtonType.OK ? null : getSortOptions());
    }

    @SuppressWarnings("unchecked")
    public SortOptions getSortOptions() {
        SortOptions sortOptions = new SortOptions();
        listSelectionView.getTargetItems().stream().forEach(f -> sortOptions.getSort().add(new Pair(f.getUuid(), sortOrderByField.getOrDefault(f.getUuid(), SortOptions.ASC))));
        return sortOptions;
    }


    private void optionSortOrderButtons() {
        ToggleGroup sortOrderToggle = new ToggleGroup();
        sortOrderAsc = new RadioButton(CommonStrings.getString("sort.asc"));
        sortOrderAsc.setToggleGroup(sortOrderToggle);
        sortOrderDesc = new RadioButton(CommonStrings.getString("sort.desc"));
        sortOrderDesc.setToggleGroup(sortOrderToggle);
        setSortOrderGroupDisabled(true);

        // Writing the same object back at its index fires a replace change, so the cell redraws
        // and shows the new arrow.
        sortOrderToggle.selectedToggleProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if (selectTargetField == null || sortOrderToggleSkip)
                return;

            sortOrderByField.put(selectTargetField.getUuid(), newValue == sortOrderAsc ? SortOptions.ASC : SortOptions.DESC);
            //NOTE notify list for change
            listSelectionView.getTargetItems().set(listSelectionView.getTargetItems().indexOf(selectTargetField), selectTargetField);
        });

        // The buttons sit under the target list and stay disabled until a target item is selected.
        listSelectionView.setTargetFooter(new HBox(15, sortOrderAsc, sortOrderDesc));
    }

    @SuppressWarnings("unchecked")
    private void optionTargetListView() {
        if (initTargetList) return;

        // ListSelectionViewSkin is the ControlsFX skin class that exposes the target ListView;
        // getSkin is null before the skin exists.
        ListSelectionViewSkin selectionViewSkin = (ListSelectionViewSkin) listSelectionView.getSkin();
        if (selectionViewSkin == null) return;

        selectionViewSkin.getTargetListView().getSelectionModel()
                .selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                    selectTargetField = (FieldTemplate) newValue;
                    if (selectTargetField == null) {
                        setSortOrderGroupDisabled(true);
                    } else {
                        setSortOrderGroupDisabled(false);
                        Integer sortOrder = sortOrderByField.get(selectTargetField.getUuid());
                        sortOrderToggleSkip = true;
                        // A missing entry selects ascending, matching the default used in
                        // getSortOptions.
                        if (sortOrder != null && sortOrder != SortOptions.ASC) {
                            sortOrderDesc.setSelected(true);
                        } else {
                            sortOrderAsc.setSelected(true);
                        }
                        sortOrderToggleSkip = false;
                    }
                });
        initTargetList = true;
    }

    private void setSortOrderGroupDisabled(boolean disabled) {
        sortOrderDesc.setDisable(disabled);
        sortOrderAsc.setDisable(disabled);
    }
}
