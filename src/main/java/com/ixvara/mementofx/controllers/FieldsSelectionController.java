/*
 * Fills a two-list selection view with the library's fields that pass the filter, sorted by field
 * number, placing the fields whose numbers are already in the given list on the target side. A
 * listener on the target list rewrites that same list of numbers after every change, so the caller
 * reads the result from the list it passed in.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.cell.TextFieldListCell;

import org.controlsfx.control.ListSelectionView;

/**
 * Picks and orders the library fields a web page shows. The chosen field numbers are written back
 * to the given list on every change.
 */
public class FieldsSelectionController {
    public ListSelectionView<FieldTemplate> selectionView;

    public void init(LocalLibrary library, List<Integer> fields, String sourceTitleId, String targetTitleId, Predicate<FieldTemplate> filter) {
        List<FieldTemplate> templates = ModelUtils.getFields(library.getUuid()).stream().filter(filter)
                .sorted(Comparator.comparingInt(FieldTemplate::getNumber)).collect(Collectors.toList());
        selectionView.setSourceHeader(new Label(CommonStrings.getString(sourceTitleId)));
        selectionView.setTargetHeader(new Label(CommonStrings.getString(targetTitleId)));
        selectionView.setCellFactory(listView -> new TextFieldListCell<>(TextUtils.creteStringConverter(FieldTemplate::getTitle)));
        // Chosen fields keep their stored order.
        fields.forEach(number -> templates.stream().filter(t -> t.getNumber() == number).findFirst()
                .ifPresent(t -> selectionView.getTargetItems().add(t)));
        // The source side gets every filtered field not already chosen; a stored number matching
        // no filtered field appears nowhere and is dropped from the list at the first change.
        selectionView.getSourceItems().setAll(templates.stream().filter(t -> !selectionView.getTargetItems().contains(t)).collect(Collectors.toList()));
        selectionView.getTargetItems().addListener((ListChangeListener<FieldTemplate>) change -> {
            // Cleared and refilled in target order, e.g. target fields numbered 3 then 1 leave the
            // list as [3, 1].
            fields.clear();
            fields.addAll(getFields().stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
        });
    }

    public List<FieldTemplate> getFields() {
        return selectionView.getTargetItems();
    }
}
