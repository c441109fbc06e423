/*
 * Drives the running desktop program through its edit-library window and checks what the cloud
 * stub stores after Save, read back as JSON through stored(). One sign-in and the Notes library
 * are made before all tests. Notes is shared by the page and aggregation tests, while the other
 * tests make their own library, and every window except the main one is hidden after each test.
 * Helpers find controls by id, text or style class, walk the fields tree table and open row
 * context menus. Saves reach the stub later, so every check of stored data polls with waitFor.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The edit-library window as the main window opens it (New library, or Edit on a library of the
 * tree), saved to the cloud replacement. The free plan allows three libraries: "Notes" (made here) is edited by
 * the tests of pages and aggregations, two more are made new.
 */
class EditLibraryTest {

    @BeforeAll
    static void signInAndMakeNotes() throws Exception {
        // Notes is made and saved once, so later tests can open it through the tree's Edit item.
        start();
        register("edith", "secret");
        signIn("edith", "secret");
        Window editor = newLibrary("Notes");
        fire(find(editor, "saveButton"));
        waitFor("Notes in the tree", () -> treeItem("Notes") != null);
    }

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> {
            // Without this, a dialog left open by a failed test would be found by the next test's
            // window lookups.
            for (Window w : windows(null)) if (w != mainStage()) w.hide();
            return null;
        });
    }

    /** The cloud replacement's library with this title, as it stores it (null: none). */
    static JSONObject storedLibrary(String title) throws Exception {
        // Libraries are stored as an object of objects, and the first one whose title matches is
        // returned; the title passed in must not be null.
        JSONObject libs = stored().getJSONObject("libs");
        return libs.keySet().stream().map(libs::getJSONObject).filter(l -> title.equals(l.getString("title"))).findFirst().orElse(null);
    }

    static List<JSONObject> storedFields(String title) throws Exception {
        // A missing library yields an empty field list instead of an error.
        JSONObject lib = storedLibrary(title), fields = lib == null ? new JSONObject() : lib.getJSONObject("fields");
        List<JSONObject> result = new ArrayList<>();
        // Each stored field holds its model as a JSON string under json, which is parsed here.
        for (String uuid : fields.keySet()) result.add(new JSONObject(fields.getJSONObject(uuid).getString("json")));
        // Sorts ascending by order, so fields with orders 1 and 0 come back with the 0 field
        // first.
        result.sort((a, b) -> a.getInt("order") - b.getInt("order"));
        return result;
    }

    /** Selects the library in the main window's tree and opens its Edit item. */
    static Window edit(String title) throws Exception {
        // The editor window is looked up by the library's title.
        selectInTree(title);
        contextMenu(find(mainStage(), "librariesTree"), "Edit");
        return window(title);
    }

    @SuppressWarnings("unchecked")
    static TreeTableView<Object> fieldsTable(Window editor) throws Exception {
        return (TreeTableView<Object>) find(editor, "fieldsTable");
    }

    static TreeItem<Object> item(Window editor, Predicate<Object> value) throws Exception {
        return fx(() -> {
            List<TreeItem<Object>> all = new ArrayList<>(fieldsTable(editor).getRoot().getChildren());
            // The walk is breadth-first: the list grows while the index runs, so each visited
            // item's children are appended and visited in turn. For example, a page at index 0
            // adds its fields after the other top-level rows.
            for (int i = 0; i < all.size(); i++) all.addAll(all.get(i).getChildren());
            // Throws if no row value matches, which fails the calling test.
            return all.stream().filter(i -> value.test(i.getValue())).findFirst().orElseThrow();
        });
    }

    static void select(Window editor, TreeItem<Object> item) throws Exception {
        fx(() -> {
            fieldsTable(editor).getSelectionModel().select(item);
            return null;
        });
    }

    /** Types the name into the name cell being edited and presses Enter. */
    static void typeName(Window editor, String name) throws Exception {
        // A text field inside a table cell exists only while that cell is in edit mode.
        waitFor("the name cell editing", () -> all(editor, ".TextField").stream().anyMatch(n -> n.getParent() instanceof IndexedCell<?>));
        fx(() -> {
            TextField field = (TextField) all(editor, ".TextField").stream()
                    .filter(n -> n.getParent() instanceof IndexedCell<?>).findFirst().orElseThrow();
            field.setText(name);
            // The action event commits the edit as pressing Enter would.
            field.fireEvent(new ActionEvent());
            return null;
        });
    }

    static void addField(Window editor, String type, String name) throws Exception {
        MenuButton add = (MenuButton) find(editor, "addFieldButton");
        // The menu item is matched by its shown type name, such as Integer or Date.
        later(() -> add.getItems().stream().filter(i -> type.equals(i.getText())).findFirst().orElseThrow().fire());
        // Gives the new row time to start editing its name before typeName looks for the cell
        // editor.
        Thread.sleep(300);
        typeName(editor, name);
    }

    /** Fires an item (looked up by its text) of the context menu of the tree row showing this item. */
    static void rowMenu(Window editor, TreeItem<Object> item, String text) throws Exception {
        // Selecting first brings the item's row into view, since only rendered rows can be
        // searched.
        select(editor, item);
        var found = fx(() -> all(editor, ".TreeTableRow").stream().map(r -> (TreeTableRow<?>) r)
                .filter(r -> r.getTreeItem() == item).findFirst().map(r -> findItem(r.getContextMenu().getItems(), text)).orElse(null));
        // The test fails if no row shows the item or if its menu has no item with that text.
        if (found == null) throw new AssertionError("no row menu item " + text);
        later(found::fire);
        Thread.sleep(300);
    }

    /** On screen: neither it nor a parent (the pane of a tab not chosen) is hidden. */
    static boolean shown(Node node) {
        // Any hidden node on the way up hides the node itself.
        for (Node n = node; n != null; n = n.getParent()) if (!n.isVisible()) return false;
        return true;
    }

    @Test
    void newLibraryGetsItsTitleAndIcon() throws Exception {
        Window editor = newLibrary("Recipes");
        fire(find(editor, "imageIconButton"));
        Window icons = window("Select icon");
        fx(() -> {
            TabPane packs = (TabPane) find(icons, ".TabPane");
            // Each icon pack lives in its own tab, and the Circle pack is chosen here.
            packs.getSelectionModel().select(packs.getTabs().stream().filter(t -> "Circle".equals(t.getText())).findFirst().orElseThrow());
            return null;
        });
        Callable<Node> first = () -> all(icons, ".IconGridCell").stream()
                .filter(c -> ((IndexedCell<?>) c).getItem() != null && shown(c)).findFirst().orElse(null);
        waitFor("the icons", () -> first.call() != null);
        Node cell = first.call();
        String url = fx(() -> ((Image) ((IndexedCell<?>) cell).getItem()).getUrl());
        // Sends a synthesized single click with the primary button, the same event a user's pick
        // would send.
        later(() -> cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        // The icon dialog closes once an icon is picked.
        waitFor("the icon picked", () -> !icons.isShowing());
        fire(find(editor, "saveButton"));
        waitFor("Recipes in the tree", () -> treeItem("Recipes") != null);
        // The stored icon is the pack folder and file name taken from the image URL, so
        // .../libs_icons/circle/star.png gives circle:star.png.
        assertEquals(url.replaceAll(".*/libs_icons/(\\w+)/(.+)", "$1:$2"), storedLibrary("Recipes").getString("icon"));
    }

    @Test
    void fieldsAreAddedRenamedMovedSetAndDeleted() throws Exception {
        Window editor = newLibrary("Tools");
        addField(editor, "Integer", "Weight");
        // The properties pane appears once the new field is selected.
        waitFor("the field's properties", () -> find(editor, "Required") != null);
        fx(() -> {
            Label label = (Label) find(editor, "Required");
            ((GridPane) label.getParent()).getChildren().stream().filter(n -> n instanceof CheckBox
                    && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label))).map(n -> (CheckBox) n).findFirst().orElseThrow().setSelected(true);
            return null;
        });
        // Moves Weight above the library's first field, Title.
        fire(find(editor, "upFieldButton"));
        addField(editor, "Date", "Bought");
        // Deletes the selected field, Bought, once the confirmation dialog is accepted.
        fire(find(editor, "deleteButton"));
        fire(find(window("Delete field"), "OK"));
        fire(find(editor, "saveButton"));

        // Two fields remain: Weight, now first and required, followed by Title.
        waitFor("the fields on the server", () -> storedFields("Tools").size() == 2);
        List<JSONObject> fields = storedFields("Tools");
        assertEquals("Weight", fields.get(0).getString("tt"));
        // ft_int is the stored type of an Integer field, and r holds the required flag.
        assertEquals("ft_int", fields.get(0).getString("type"));
        assertTrue(fields.get(0).getBoolean("r"));
        assertEquals("Title", fields.get(1).getString("tt"));
        assertFalse(fields.get(1).getBoolean("r"));
    }

    @Test
    void fieldGoesToANewDefaultPage() throws Exception {
        Window editor = edit("Notes");
        fire(find(editor, "Add page"));
        typeName(editor, "Details");
        // The first field found is moved to the Details page by the row menu item of that name.
        rowMenu(editor, item(editor, v -> v instanceof FieldTemplate), "Details");
        // The Details page is then made the default page.
        rowMenu(editor, item(editor, v -> v instanceof EntryPages.EntryPage p && "Details".equals(p.getTitle())), "Default");
        fire(find(editor, "saveButton"));

        waitFor("the pages on the server", () -> storedLibrary("Notes").getJSONObject("options").has("pages")
                && storedLibrary("Notes").getJSONObject("options").getString("pages").contains("Details"));
        JSONArray pages = new JSONObject(storedLibrary("Notes").getJSONObject("options").getString("pages")).getJSONArray("_pages");
        assertEquals("Main", pages.getJSONObject(0).getString("_title"));
        assertEquals(0, pages.getJSONObject(0).getJSONArray("_fieldIndexes").length());
        assertFalse(pages.getJSONObject(0).getBoolean("_default"));
        assertEquals("Details", pages.getJSONObject(1).getString("_title"));
        // Main keeps no fields, while Details holds field index 1.
        assertEquals(List.of(1), pages.getJSONObject(1).getJSONArray("_fieldIndexes").toList());
        assertTrue(pages.getJSONObject(1).getBoolean("_default"));
    }

    @Test
    void aggregationAddedInTheEditorShowsUnderTheEntries() throws Exception {
        Window editor = edit("Notes");
        // Selecting the aggregations row of the fields tree opens the aggregations pane.
        select(editor, item(editor, v -> v instanceof EditLibraryFieldsController.AggregationsItem));
        waitFor("the aggregations pane", () -> find(editor, "aggrList") != null);
        fire(find(editor, "Add"));
        // The add dialog is found by the control it contains.
        Window dialog = windowWith("fieldChoice");
        // Picks the first field and sets Notes: as the title prefix, leaving the function
        // unchanged.
        fx(() -> {
            ((ChoiceBox<?>) find(dialog, "fieldChoice")).getSelectionModel().select(0);
            ((TextField) find(dialog, "prefixField")).setText("Notes:");
            return null;
        });
        fire(find(dialog, "OK"));
        fire(find(editor, "saveButton"));

        waitFor("the aggregation on the server", () -> storedFields("Notes").get(0).has("stats"));
        JSONObject stat = new JSONArray(storedFields("Notes").get(0).getString("stats")).getJSONObject(0);
        // The function left unchanged in the dialog is stored as count, with the prefix as its
        // title.
        assertEquals("count", stat.getString("f"));
        assertEquals("Notes:", stat.getString("t"));
        // Notes has no entries, so the bar under the entries shows the prefix, one or more spaces,
        // and 0.
        waitFor("the aggregation bar", () -> all(mainStage(), "aggregationPane").stream()
                .flatMap(p -> ((javafx.scene.Parent) p).getChildrenUnmodifiable().stream())
                .anyMatch(n -> String.valueOf(text(n)).matches("Notes: +0")));
    }

    @Test
    void templateSharedToTheCatalog() throws Exception {
        Window editor = newLibrary("Garden");
        addField(editor, "Rating", "Beauty");
        // Shares the library's current fields, Title and the new Beauty, as a catalog template.
        fire(find(editor, "Share template"));
        Window share = window("Share in the catalog");
        // Chooses the category at index 5 and sets the catalog title.
        fx(() -> {
            ((ChoiceBox<?>) find(share, "category")).getSelectionModel().select(5);
            ((TextField) find(share, "title")).setText("Garden plants");
            return null;
        });
        fire(find(share, "OK"));

        // Exactly one template is expected, since no other test here shares one.
        waitFor("the template on the server", () -> stored().getJSONObject("templates").length() == 1);
        JSONObject templates = stored().getJSONObject("templates");
        JSONObject template = templates.getJSONObject(templates.keys().next());
        assertEquals("Garden plants", template.getString("title"));
        // The category is stored as the chosen index, in text form.
        assertEquals("5", template.getString("cat"));
        assertEquals("edith", template.getString("owner"));
        // The body lists the field templates in order, with tt holding each field's title.
        assertEquals(List.of("Title", "Beauty"), new JSONObject(template.getString("body")).getJSONArray("templates").toList()
                .stream().map(t -> ((java.util.Map<?, ?>) t).get("tt")).toList());
    }
}
