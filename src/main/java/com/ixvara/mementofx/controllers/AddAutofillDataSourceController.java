/*
 * Lets the user pair an autofill data source with an input field from the library's templates.
 * init fills both choice boxes and binds the add button's disabled state to their selections. The
 * field list holds only string fields that have no autofill set up yet. getResult hands back the
 * current pair of selections.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;

public class AddAutofillDataSourceController extends VBox {
	public ChoiceBox<DesktopAutoFillSourceBase> dataSource;
	public ChoiceBox<FieldTemplate> inputField;
	public Button addSourceButton;

	public void init(List<FieldTemplate> templates) {
		dataSource.setItems(FXCollections.observableArrayList(DesktopAutoFillSourceBase.listSources()));
		// Preselects the first source. If listSources returns nothing, no value is selected and
		// the add button stays disabled.
		dataSource.getSelectionModel().select(0);
		// Shows each source by its full title, with the title parts joined by " / ".
		dataSource.setConverter(TextUtils.creteStringConverter(s -> s.getFullTitle(" / ")));

		inputField.setItems(FXCollections.observableArrayList(
			templates.stream()
				.filter(t -> StringUtils.isEmpty(t.getAutofillJson()) && t.getController() instanceof StringFieldController)
				.collect(Collectors.toList())));
		inputField.setConverter(new TitledObjectStringConverter<>());
		addSourceButton.disableProperty().bind(getDisableBinding());
	}

	public BooleanBinding getDisableBinding() {
		// The button is disabled while either box is empty, so getResult is only reachable through
		// the button with both values set.
		return Bindings.or(dataSource.valueProperty().isNull(), inputField.valueProperty().isNull());
	}

	public Pair<DesktopAutoFillSourceBase, FieldTemplate> getResult() {
		return new Pair<>(dataSource.getValue(), inputField.getValue());
	}

	public Button getAddSourceButton() {
		return addSourceButton;
	}
}
