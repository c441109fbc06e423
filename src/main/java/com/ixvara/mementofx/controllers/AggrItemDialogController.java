/*
 * Edits one aggregation item in a dialog. init fills the controls from the item and binds their
 * visibility. It also wires listeners: choosing another field reloads the supported functions and
 * the filter editor and resizes the window. getAggrItem writes the control values back into the
 * same item and returns it. init must run first, with a dialog pane already shown in a window,
 * because resizing goes through its scene's window.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.aggr.functions.CountAggrFunction;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class AggrItemDialogController extends GridPane {

    public ChoiceBox<IAggrFunction> functionChoice;
    public TextField prefixField;
    public ChoiceBox<Integer> resultTypeChoice;
    public ChoiceBox<Integer> resultRealScaleChoice;
    public Label resultTypeTitle;
    public ChoiceBox<FieldTemplate> fieldChoice;
    public Label filterTitle;
    public VBox filterPane;
    public TextField postfixField;

    /**
     * The item being edited; getAggrItem mutates and returns this same instance.
     */
    private AggrBuilder.FieldAggrItem item;
    /**
     * Filter rule stored for the item's initial field, or null when the item has none.
     */
    private IFilterRules defaultFilterRule;

    public void init(List<FieldTemplate> templates, AggrBuilder.FieldAggrItem item, DialogPane dialogPane){
        this.item = item;

        this.defaultFilterRule = item.getTemplate() != null ? item.getAggrItem().getFilterRule(item.getTemplate()) : null;
        // Only fields whose controller supplies a filter are offered.
        this.fieldChoice.setItems(FXCollections.observableArrayList(templates.stream().filter(t -> t.getController().getFilter() != null)
                .collect(Collectors.toList())));
        this.fieldChoice.setConverter(new TitledObjectStringConverter<>());
        this.fieldChoice.getSelectionModel().select(item.getTemplate());

        this.functionChoice.setItems(FXCollections.observableArrayList(AggrBuilder.listSupportedFunctions(item.getTemplate())));
        this.functionChoice.getSelectionModel().select(AggrBuilder.getFunctionByCode(item.getAggrItem().getFunctionCode()));
        this.functionChoice.setConverter(new TitledObjectStringConverter<>());
        // On a field change, the previously selected function is kept if the new field still
        // supports it; otherwise the first supported one is chosen, and the filter editor is
        // rebuilt.
        this.fieldChoice.valueProperty().addListener((observable, oldValue, newValue) -> {
            IAggrFunction selected = this.functionChoice.getSelectionModel().getSelectedItem();
            this.functionChoice.getItems().setAll(AggrBuilder.listSupportedFunctions(newValue));
            functionChoice.getSelectionModel().select(functionChoice.getItems().contains(selected) ? selected : functionChoice.getItems().get(0));
            buildFilterNode(newValue);
            updateSize(dialogPane);
        });
        this.functionChoice.valueProperty().addListener((observable, oldValue, newValue) -> updateSize(dialogPane));

        this.prefixField.setText(item.getAggrItem().getDisplayableTitle());
        this.postfixField.setText(item.getAggrItem().getPostfix());
        // The result format choice appears only when a field is selected and its controller
        // supports an aggregation result format.
        this.resultTypeChoice.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        fieldChoice.getValue() != null && fieldChoice.getValue().getController().isSupportAggregationResultFormat(),
                fieldChoice.valueProperty()));
        this.resultRealScaleChoice.managedProperty().bind(resultRealScaleChoice.visibleProperty());
        // The decimal scale is shown only while result type index 0 is selected.
        this.resultRealScaleChoice.visibleProperty().bind(Bindings.and(this.resultTypeChoice.visibleProperty(),
                this.resultTypeChoice.getSelectionModel().selectedIndexProperty().isEqualTo(0)));
        this.resultTypeTitle.visibleProperty().bind(this.resultTypeChoice.visibleProperty());

        // Result types are 0 to 4, so a type's index equals its value, and labels come from keys
        // "field.calc.result.0" through "field.calc.result.4".
        this.resultTypeChoice.setItems(FXCollections.observableArrayList(IntStream.range(0, 5).boxed().collect(Collectors.toList())));
        this.resultTypeChoice.setConverter(TextUtils.creteStringConverter(o -> CommonStrings.getString("field.calc.result." + o)));
        this.resultTypeChoice.getSelectionModel().select(Integer.valueOf(item.getAggrItem().getResultFormat() != null ? item.getAggrItem().getResultFormat().getType() : 0));

        this.resultRealScaleChoice.setItems(FXCollections.observableArrayList(IntStream.range(0, 10).boxed().collect(Collectors.toList())));
        this.resultRealScaleChoice.setConverter(TextUtils.creteStringConverter(o ->
                String.format(CommonStrings.getString("result.real.scale"), o)));
        // Scales run 0 to 9, each equal to its index, with 4 as the default when the item has no
        // result format.
        this.resultRealScaleChoice.getSelectionModel().select(item.getAggrItem().getResultFormat() != null ? item.getAggrItem().getResultFormat().getScale() : 4);

        // The filter section is shown only for the count function.
        filterTitle.visibleProperty().bind(Bindings.createBooleanBinding(() -> functionChoice.getSelectionModel().getSelectedItem() instanceof CountAggrFunction, functionChoice.getSelectionModel().selectedItemProperty()));
        filterPane.visibleProperty().bind(filterTitle.visibleProperty());
        // Binding managed to visible makes hidden controls give up their layout space.
        filterTitle.managedProperty().bind(filterTitle.visibleProperty());
        filterPane.managedProperty().bind(filterPane.visibleProperty());
        resultTypeTitle.managedProperty().bind(resultTypeTitle.visibleProperty());
        resultTypeChoice.managedProperty().bind(resultTypeChoice.visibleProperty());
        resultRealScaleChoice.managedProperty().bind(resultRealScaleChoice.visibleProperty());
        // Deferred with runLater so the pane's new height is laid out before the window resizes to
        // fit.
        filterPane.heightProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                dialogPane.layout();
                requestLayout();
                updateSize(dialogPane);
            });
        });

        if(this.item.getTemplate() != null){
            buildFilterNode(item.getTemplate());
        }
    }

    private void updateSize(DialogPane dialogPane){
        dialogPane.getScene().getWindow().sizeToScene();
    }

    /**
     * Reuses the stored rule only when it has the same class as the field's default rule. For
     * example, after switching to a field with a different filter type, the editor opens on that
     * field's empty default rule.
     */
    private void buildFilterNode(FieldTemplate template){
        IFilterRules defaultEmptyRule = template.getController().getFilter().createDefaultRules();
        Node filterNode = template.getController().getFilter().createFilterOption(
                (defaultFilterRule != null && defaultEmptyRule.getClass().equals(defaultFilterRule.getClass()) ?
                        defaultFilterRule : defaultEmptyRule), template);
        filterPane.getChildren().setAll(filterNode);
    }

    /**
     * Saving stays disabled while no function is selected.
     */
    public BooleanBinding disableSaveProperty(){
        return functionChoice.getSelectionModel().selectedItemProperty().isNull();
    }

    public AggrBuilder.FieldAggrItem getAggrItem(){
        item.getAggrItem().setDisplayableTitle(prefixField.getText());
        item.getAggrItem().setPostfix(postfixField.getText());
        item.getAggrItem().setFunctionCode(functionChoice.getSelectionModel().getSelectedItem().getCode());
        // The format is dropped (null) while the result type choice is hidden; the scale is saved
        // as its selected index, which equals its value.
        item.getAggrItem().setResultFormat(resultTypeChoice.isVisible() ?
                new AggrItem.ResultFormat(resultTypeChoice.getValue(), resultRealScaleChoice.getSelectionModel().getSelectedIndex()) : null);
        item.setTemplate(fieldChoice.getValue());

        IFieldFilter filter = item.getTemplate().getController().getFilter();
        // A filter rule is saved only for the count function with a filter editor present;
        // otherwise the stored rule is cleared to null.
        IFilterRules filterRule = (filter != null && filterPane.getChildren().size() > 0
                && (functionChoice.getSelectionModel().getSelectedItem() instanceof CountAggrFunction)) ?
                filter.saveRule(filterPane.getChildren().get(0)) : null;
        item.getAggrItem().setFilterRule(filterRule != null ? filterRule.toJson() : null);
        return item;
    }
}
