/*
 * Maps one autofill source field to a destination template field. The directKeyInput flag picks
 * the mode: either the user types the source key, or picks it from the source's listed fields. The
 * destination list and the visible input both depend on that mode. getResult returns the source's
 * full code for the chosen field together with the destination template's number.
 * getDisableBinding reads the mode flag, so call it after init.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class AddAutofillSourceFieldDialogController extends VBox {
	public ChoiceBox<AutoFillSourceField> sourceField;
	public ChoiceBox<FieldTemplate> destField;
	public TextField sourceFieldKey;
	private DesktopAutoFillSourceBase source;
	private boolean directKeyInput;

	public void init(DesktopAutoFillSourceBase source, List<FieldTemplate> templates, boolean directKeyInput) {
		this.source = source;
		this.directKeyInput = directKeyInput;

		destField.setConverter(new TitledObjectStringConverter<>());

		if (directKeyInput) {
			// With a typed key, any template whose controller implements IImportedField may be the
			// destination, because the source field's type is not known.
			destField.setItems(FXCollections.observableArrayList(templates.stream()
				.filter(t -> t.getController() instanceof IImportedField)
				.collect(Collectors.toList())));
		} else {
			sourceField.setItems(FXCollections.observableArrayList(source.listSourceFields()));
			sourceField.setConverter(new TitledObjectStringConverter<>());
			// In pick mode, the destination list is rebuilt on every source-field selection and
			// holds only templates that the selected source field allows.
			sourceField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
				destField.setItems(FXCollections.observableArrayList(templates.stream()
					.filter(t -> sourceField.getValue().isAllowed(t.getController()))
					.collect(Collectors.toList()))));
			// Selecting the first item fires the listener above, so the destination list is filled
			// when the dialog opens.
			sourceField.getSelectionModel().select(0);
		}
		sourceField.setVisible(!directKeyInput);
		// Managed follows visibility, so the hidden input takes no layout space.
		sourceField.setManaged(!directKeyInput);
		sourceFieldKey.setVisible(directKeyInput);
		sourceFieldKey.setManaged(directKeyInput);
	}

	public Pair<String, Integer> getResult() {
		// A typed key is wrapped in a new AutoFillSourceField. A destination must be selected,
		// which the disable binding ensures.
		return new Pair<>(source.getFieldFullCode(directKeyInput ?
			new AutoFillSourceField(sourceFieldKey.getText()) : sourceField.getSelectionModel().getSelectedItem()),
			destField.getSelectionModel().getSelectedItem().getNumber());
	}

	public BooleanBinding getDisableBinding() {
		return Bindings.or(
			directKeyInput ? sourceFieldKey.textProperty().isEmpty() : sourceField.valueProperty().isNull(),
			destField.valueProperty().isNull());
	}
}
