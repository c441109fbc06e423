/*
 * Edits a multi-choice field as one checkbox per choice item, laid out in a VBox or, when
 * ex-option bit 16 is set, in a wrapping FlowPane. Each checkbox carries its ChoiceItem as user
 * data. The other methods read that data to collect checked codes, to find boxes when setting a
 * value and to attach dependency listeners. They cast every child of the edit pane to CheckBox, so
 * the pane must hold nothing else.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.CheckBoxesContentDependType;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.utils.BindingUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class CheckboxesFieldController extends MultiChoiceFieldController {
    @Override
    public String getTitle() {
        return "field.type.checkboxes";
    }

    @Override
    public String getCode() {
        return "ft_checkboxes";
    }

    // ex-option bit 16 selects the horizontal layout
    public Orientation getOrientation(FieldTemplate fieldTemplate) {
        return isExOptionSet(fieldTemplate, 16) ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Node createCardEdit(EntryField entryField, final Pane container) {
        ChoiceFieldControllerBase.ChoiceItems choiceItems = listItems(entryField.getTemplate());

        final Pane group;
        if (getOrientation(entryField.getTemplate()) == Orientation.VERTICAL) {
            group = new VBox();
        }
        else {
            // The gaps are 5 pixels, and rows wrap at the field's default edit width.
            group = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            ((FlowPane)group).setPrefWrapLength(getEditWidthDefault(entryField));
        }

        // Boxes whose item code is in the saved selection start checked.
        Set<Integer> codes = getSelectedItemCodes(entryField);
        choiceItems.list().stream().forEach(o -> addCheckBox(group, o, codes));
        return group;
    }

    private void addCheckBox(Pane group, ChoiceFieldControllerBase.ChoiceItem item, Set<Integer> codes) {
        final CheckBox checkBox = new CheckBox(item.title);
        checkBox.setUserData(item);
        checkBox.setSelected(codes.contains(item.code));
        group.getChildren().add(checkBox);
    }

    @Override
    public boolean bindEditValidator(Node editView, BooleanProperty validatorProperty) {
        // Starting from a constant false and OR-ing in each box's selected property makes the
        // validator true while at least one box is checked. With no items it stays false.
        BooleanBinding binding = BindingUtils.createConstantBooleanBinding(false);
        for (Node node : ((Pane)editView).getChildren()) {
            binding = Bindings.or(binding, ((CheckBox) node).selectedProperty());
        }
        validatorProperty.bind(binding);
        return true;
    }

    @Override
    protected Stream<String> getCheckedItemCodes(Node nodeView) {
        // Checked item codes are returned as strings, in child order.
        return ((Pane)nodeView).getChildren().stream().
                filter(t -> ((CheckBox) t).isSelected()).
                map(t -> String.valueOf(((ChoiceFieldControllerBase.ChoiceItem)t.getUserData()).code));
    }

    /**
     * One listener is added per checkbox, so toggling any box calls the listener with this entry
     * field.
     */
    @Override
    public void setEditDependMasterChangeListener(Node editView, EntryField entryField, Callback<EntryField, Void> listener) {
        ((Pane)editView).getChildren().stream().forEach(t -> {
            ((CheckBox) t).selectedProperty().addListener(observable->listener.call(entryField));
        });
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new CheckBoxesContentDependType());
    }

    private void clearChecked(Node editView) {
        ((Pane)editView).getChildren().forEach(t -> ((CheckBox)t).setSelected(false));
    }

    private void check(Node editView, ChoiceFieldControllerBase.ChoiceItem choiceItem) {
        ((Pane)editView).getChildren().stream().
                filter(t -> ((ChoiceFieldControllerBase.ChoiceItem)t.getUserData()).code == choiceItem.code).
                forEach(t -> ((CheckBox)t).setSelected(true));
    }

    @Override
    public void setCardEditValue(EntryField entryField, Node nodeEdit, Object value) {
        // All boxes are cleared first, so a null value leaves nothing checked.
        clearChecked(nodeEdit);
        if (value == null) {
            return;
        }
        try {
            // The text is parsed with "," as the separator, and each parsed item's box is checked;
            // for example, "Red,Blue" checks Red and Blue. Items the parser reports as added get a
            // new, already-checked box. A parse error is printed and leaves the boxes as far as
            // they got.
            new ChoiceFieldParser(true,
                    (field, choiceItems) -> {
                        choiceItems.forEach(t -> check(nodeEdit, t));
                    }).
                    setItemAddListener(item -> addCheckBox((Pane)nodeEdit, item, Collections.singleton(item.code)))
                    .parse(entryField, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            e.printStackTrace();
        }
    }
}
