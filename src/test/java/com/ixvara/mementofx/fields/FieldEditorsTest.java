/*
 * Drives field controllers the way the entry form and the library editor do. Each test builds a
 * template with one controller, creates its card editor, and feeds a value in. It then checks the
 * editor, the field or the template. The JavaFX toolkit is started once, because the editors and
 * the table cell are JavaFX controls.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.FieldRoleTreeTableCell;
import com.ixvara.resources.CommonStrings;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Field editors as the entry form and the library editor use them.
 */
class FieldEditorsTest {
    @BeforeAll
    static void start() {
        CommonStrings.GET.init(key -> key);
        // Platform.startup throws IllegalStateException if another test class in the same JVM has
        // already started the toolkit, and that case is ignored.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @Test
    void autofillAndValidationReachTheIntegerEditor() {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), "Pages", new IntFieldController(), "lib");
        EntryField field = EntryField.createDefault(template);
        // The editor is built for a default field, with null as the second argument.
        Node editor = template.getController().createCardEdit(field, null);

        // An autofill source hands the page count over as text.
        template.getController().setCardEditValue(field, editor, "412 pages");
        // The text "412 pages" reaches the editor as "412", so only the number is kept.
        assertEquals("412", ((TextInputControl) editor).getText());
        SimpleBooleanProperty valid = new SimpleBooleanProperty();
        // The validator binds to the integer editor and marks the value "412" valid.
        assertTrue(template.getController().bindEditValidator(editor, valid));
        assertTrue(valid.get());
    }

    @Test
    void autofillReachesTheDateTimeEditor() {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), "Released", new DateTimeFieldController(), "lib");
        EntryField field = EntryField.createDefault(template);
        Node editor = template.getController().createCardEdit(field, null);

        Date released = new GregorianCalendar(2021, Calendar.MARCH, 5, 14, 30).getTime();
        template.getController().setCardEditValue(field, editor, released);
        // Saving moves the editor's value into the field, and the read-back date equals the one
        // handed in, down to the minute.
        template.getController().saveCardEdit(editor, field);
        assertEquals(released, ((DateTimeFieldController) template.getController()).getDateValue(field));
    }

    @SuppressWarnings("unchecked")
    @Test
    void aMistypedTimeKeepsTheTimeEditorsValue() {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), "At", new TimeFieldController(), "lib");
        ComboBox<LocalTime> editor = (ComboBox<LocalTime>) template.getController().createCardEdit(EntryField.createDefault(template), null);
        editor.setValue(LocalTime.of(9, 30));
        // "9.30" is typed over the shown 09:30 value.
        editor.getEditor().setText("9.30");
        // as the box does when it loses focus
        editor.commitValue();
        // The text is not accepted as a time, so committing leaves the value the box already had.
        assertEquals(LocalTime.of(9, 30), editor.getValue());
    }

    @Test
    void roleCellStoresTheChosenRoleOnTheField() {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), "Note", new StringFieldController(), "lib");
        FieldRoleTreeTableCell cell = new FieldRoleTreeTableCell() {
            { updateTableRow(new javafx.scene.control.TreeTableRow<>()); getTableRow().setItem(template); }
        };
        cell.commitEdit(FieldUsage.USAGE_IN_HINT);
        assertEquals(FieldUsage.USAGE_IN_HINT, template.getUsage());
    }
}
