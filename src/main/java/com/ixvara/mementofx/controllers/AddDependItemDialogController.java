/*
 * Builds one dependency rule for a field template: a dependency type supported by the edited
 * field's controller, plus a master field. init fills both choice boxes and preselects the first
 * type. getDependItem combines the master's template number with the type's code.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

public class AddDependItemDialogController extends VBox implements Initializable {
	public ChoiceBox<IFieldDependType> dependType;
	public ChoiceBox<FieldTemplate> masterField;

	/**
	 * Nothing to set up here, because the choices need the template and the template list that
	 * only init receives.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	public void init(FieldTemplate template, Collection<FieldTemplate> templates) {
		dependType.setItems(FXCollections.observableArrayList(template.getController().getSupportDepends()));
		dependType.getSelectionModel().select(0);
		dependType.setConverter(new TitledObjectStringConverter<>());

		masterField.setItems(FXCollections.observableArrayList(templates.stream()
			.filter(t -> t.getController() instanceof IDependMasterField).collect(Collectors.toList())));
		masterField.setConverter(new TitledObjectStringConverter<>());
	}

	public BooleanBinding getDisableBinding() {
		return Bindings.or(dependType.valueProperty().isNull(), masterField.valueProperty().isNull());
	}

	/**
	 * Expects both boxes to have values, which getDisableBinding enforces on the confirm button.
	 * The item takes the master number first and the type code second.
	 */
	public FieldDependOptions.FieldDependOptionItem getDependItem() {
		return new FieldDependOptions.FieldDependOptionItem(masterField.valueProperty().get().getNumber(), dependType.valueProperty().get().getCode());
	}
}
