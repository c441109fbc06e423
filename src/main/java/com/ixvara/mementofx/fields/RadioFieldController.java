/*
 * Radio button field type built on the single-choice base. The edit card is a pane of RadioButtons
 * that share one ToggleGroup, either stacked or wrapped horizontally depending on a template
 * option. The group is the pane's user data, and each button holds its ChoiceItem as user data.
 * That lets saving, validation, dependency queries and value changes recover the selected item
 * code from the node alone.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.RadioButtonsContentDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class RadioFieldController extends SingleChoiceFieldController {

    /**
     * Option flag checked through isExOptionSet. When it is set, the buttons flow horizontally
     * instead of stacking.
     */
    public static final int GROUP_ORIENTATION_HORIZONTAL = 16;

    @Override
    public String getTitle() {
        return "field.type.radio";
    }

    @Override
    public String getCode() {
        return "ft_radiobutton";
    }

    public Orientation getOrientation(FieldTemplate template) {
        return isExOptionSet(template, GROUP_ORIENTATION_HORIZONTAL) ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        ChoiceItems items = listItems(field.getTemplate());

        Pane group;
        if (getOrientation(field.getTemplate()) == Orientation.VERTICAL) {
            group = new VBox();
        } else {
            // The horizontal layout wraps onto new rows with 5px gaps, breaking at the field's
            // default edit width.
            group = new FlowPane(Orientation.HORIZONTAL, 5.0, 5.0);
            ((FlowPane)group).setPrefWrapLength(getEditWidthDefault(field));
        }
        ToggleGroup toggleGroup = new ToggleGroup();
        // The other methods receive only the pane, and each one casts getUserData back to
        // ToggleGroup. They all depend on this line.
        group.setUserData(toggleGroup);

        // Buttons whose code matches the stored code start selected. The ToggleGroup keeps at most
        // one selected.
        final int selectedCode = getSelectedItemCode(field);
        items.list().stream().forEach(i -> addRadioButton(group, toggleGroup, i, selectedCode));

        return group;
    }

    private void addRadioButton(Pane group, ToggleGroup toggleGroup, ChoiceFieldControllerBase.ChoiceItem item, int selectedCode) {
        RadioButton button = new RadioButton(item.title);
        button.setToggleGroup(toggleGroup);
        button.setUserData(item);
        button.setSelected(selectedCode == item.code);

        group.getChildren().add(button);
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        ToggleGroup group = (ToggleGroup) node.getUserData();
        // The field counts as valid only while some button is selected.
        property.bind(group.selectedToggleProperty().isNotNull());
        return true;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        ToggleGroup group = (ToggleGroup)node.getUserData();
        // With nothing selected, the field saves EMPTY_VALUE rather than null.
        field.getContent().setIntContent(group.getSelectedToggle() != null ? getSelectedItemCode(group) : EMPTY_VALUE);
    }

    private int getSelectedItemCode(ToggleGroup group) {
        // Needs a selected toggle. Callers check for null first.
        return ((ChoiceItem)group.getSelectedToggle().getUserData()).code;
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate template) {
        ToggleGroup group = (ToggleGroup)editView.getUserData();
        Toggle selectedItem = group.getSelectedToggle();

        // Selecting the item with code 3 yields the set {"3"}. With no selection the set is empty.
        return selectedItem != null ? Collections.singleton(String.valueOf(getSelectedItemCode(group))) : Collections.emptySet();
    }

    @Override
    public void setEditDependMasterChangeListener(Node editView, EntryField field, Callback<EntryField,Void> listener) {
        ToggleGroup group = (ToggleGroup)editView.getUserData();
        // Fires on every selection change, including a clear, and passes the field rather than the
        // new value.
        group.selectedToggleProperty().addListener(observable -> listener.call(field));
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new RadioButtonsContentDependType());
    }

    /**
     * Every child must be a RadioButton carrying a ChoiceItem, or the casts fail.
     */
    private void check(Node node, ChoiceItem choiceItem) {
        ((Pane)node).getChildren().stream().filter(t->((ChoiceItem)t.getUserData()).code == choiceItem.code)
                .forEach(t->((RadioButton)t).setSelected(true));
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ToggleGroup group = (ToggleGroup)node.getUserData();
        // Clearing first means a null value leaves no button selected.
        group.selectToggle(null);

        if (value ==null) return;

        try {
            // Parses the text as comma-separated choices and selects each parsed item through
            // check. Items reported as new get their own button, which starts selected because its
            // code is compared with itself.
            new ChoiceFieldParser(true, (field1, choiceItems) -> choiceItems.forEach(c->check(node, c)))
                    .setItemAddListener(item -> addRadioButton((Pane)node, group, item, item.code))
                    .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));

        } catch (IFieldParser.FieldParseException e) {
            // A parse failure is only printed, leaving the selection cleared.
            e.printStackTrace();
        }
    }
}
