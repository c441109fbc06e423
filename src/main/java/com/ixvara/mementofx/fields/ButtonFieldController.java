package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.controlsfx.control.PropertySheet;

/**
 * A button on the entry card that runs one of the library's actions, named in the field's
 * template. The field holds no value.
 */
public class ButtonFieldController extends FieldControllerBase {
    @Override
    public String getTitle() {
        return "field.type.button";
    }

    @Override
    public String getCode() {
        return "ft_button";
    }

    @Override
    public String getStringValue(EntryField field) {
        return null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return true;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.NONE;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        FieldTemplate template = field.getTemplate();
        Button button = new Button(template.getTitle());
        Trigger action = findAction(template);
        button.setDisable(action == null);
        button.setOnAction(event -> TriggersManager.INSTANCE.createScriptActionTask(
                new TriggerScriptScope(Database.DB.libraries().get(template.getLibUUID())), action).ifPresent(Runnable::run));
        return button;
    }

    private Trigger findAction(FieldTemplate template) {
        String name = template.getContent().getStringContent();
        return TriggersManager.INSTANCE.getLibraryActions(template.getLibUUID(), TriggerMoments.VIEW_ENTRY_CONTEXT).stream()
                .filter(a -> Objects.equals(a.getName(), name)).findFirst().orElse(null);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return new FieldPropertiesBuilder()
                .add("action", String.class, template.getContent().getStringContent(), s -> template.getContent().setStringContent(s))
                .build();
    }
}
