/*
 * Sets up a visibility dependency on a note field, controlled by a boolean master field. It
 * applies the dependency the way the entry view does, and checks that the note's row hides while
 * the master is unchecked and shows once it is checked.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.Set;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A note shown only while a check box is checked: unchecking the master hides the note's row.
 */
class VisibleDependTest {

    @BeforeAll
    static void strings() {
        // Keys are returned as their own text, so any labels the code asks for are just the keys.
        CommonStrings.GET.init(key -> key);
    }

    @Test
    void uncheckedMasterHidesSlaveField() {
        BooleanFieldController bool = new BooleanFieldController();
        FieldTemplate master = new FieldTemplate("done", "Done", bool, "lib");
        // The master is given number 1, the same number the option item below is built with.
        master.setNumber(1);
        FieldTemplate slave = new FieldTemplate("note", "Note", new StringFieldController(), "lib");

        VisibleFieldDependType visible = new VisibleFieldDependType();
        FieldDependOptions.FieldDependOptionItem item = new FieldDependOptions.FieldDependOptionItem(1, visible.getCode());
        item.set(VisibleFieldDependType.VISIBLE, "true", true);
        // The options are saved into the slave template and read back, so the test goes through
        // the stored form.
        new FieldDependOptions(Collections.singletonList(item)).save(slave);
        FieldDependOptions options = FieldDependOptions.fromTemplate(slave);

        FieldContent content = new FieldContent();
        EntryField masterField = new EntryField(master, content);
        Region slaveNode = new Region();
        // The assertions check the HBox, not the node, so the dependency acts on the node's parent
        // row.
        HBox row = new HBox(slaveNode);

        // An int content of 0 stands for an unchecked box; 1 below for a checked one.
        content.setIntContent(0);
        apply(options, bool, masterField, slaveNode, slave);
        assertFalse(row.isVisible());
        // The row also stops being managed, so a layout gives it no space while it is hidden.
        assertFalse(row.isManaged());

        content.setIntContent(1);
        apply(options, bool, masterField, slaveNode, slave);
        assertTrue(row.isVisible());
    }

    /**
     * Gets the master's view values from the boolean controller, turns them into the item's active
     * slave states, groups them and lets the item's depend type change the slave node.
     */
    private static void apply(FieldDependOptions options, BooleanFieldController bool, EntryField masterField,
                              Region slaveNode, FieldTemplate slave) {
        FieldDependOptions.FieldDependOptionItem item = options.getOptions().get(0);
        Set<String> states = options.groupSlaveStates(Collections.singletonList(
                item.getActiveSlaveStates(bool.getViewDependMasterValues(masterField))));
        FieldDependOptions.types.get(item.getTypeCode()).customizeViewFieldNode(slaveNode, states, slave);
    }
}
