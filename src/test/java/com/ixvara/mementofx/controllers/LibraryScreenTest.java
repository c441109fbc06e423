/*
 * Exercises the library screen of a running program, using a Books library with a summed Pages
 * field and three typed-in entries. The tests run in a fixed order and build on one another: a
 * copy made in the first is deleted offline in the sixth, and Dune's note is set by bulk edit
 * before a single entry window changes it. The results are checked in two ways: against the
 * visible list, and against a compact text form of each Books entry as the cloud server's stored
 * state holds it. The last three stop the cloud server and restart it on the same port and state
 * folder, so later tests still find their data.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.RunningProgram;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.cloud.CloudServer;

/**
 * The library screen as a user works it, on a "Books" library made in the edit library window (Title, Genre,
 * Pages with a sum, Note) with three entries typed in. The tests run in order on the same entries; each touches
 * what the others do not check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibraryScreenTest {
    static Stage main;

    /**
     * The sum is saved on the Pages field template before the library itself is saved, so the
     * library carries the aggregate that the grouping test reads.
     */
    @BeforeAll
    static void booksWithEntries() throws Exception {
        start();
        register("lena", "secret");
        signIn("lena", "secret");
        main = mainStage();
        Window editor = newLibrary("Books", "Text", "Genre", "Integer", "Pages", "Text", "Note");
        fx(() -> {
            AggrItem sum = new AggrItem();
            sum.setFunctionCode("sum");
            AggrBuilder.saveAggrItems(field(editor, "Pages"), List.of(sum));
            return null;
        });
        fire(find(editor, "saveButton"));
        openLibrary("Books");
        // The arguments after the library name come in pairs of field name and value, typed into a
        // new entry.
        addEntry("Books", "Title", "Dune", "Genre", "Fiction", "Pages", "412");
        addEntry("Books", "Title", "Emma", "Genre", "Fiction", "Pages", "300");
        addEntry("Books", "Title", "Cosmos", "Genre", "Science", "Pages", "365");
    }

    /** The entries the cloud replacement stores for Books: title to "status: Title, Genre, Pages[, Note]". */
    static Map<String, String> server() throws Exception {
        // Keyed by title, so of two stored entries with the same title only the one read last is
        // kept.
        Map<String, String> result = new HashMap<>();
        JSONObject libs = stored().optJSONObject("libs");
        for (String id : libs == null ? List.<String>of() : libs.keySet()) {
            if (!"Books".equals(libs.getJSONObject(id).getString("title"))) continue;
            JSONObject entries = libs.getJSONObject(id).getJSONObject("entries");
            for (String uuid : entries.keySet()) {
                JSONArray fields = entries.getJSONObject(uuid).getJSONArray("fields");
                // Four slots for Title, Genre, Pages and Note, addressed by the field number n
                // minus one; a field number above four would throw here.
                List<String> values = new ArrayList<>(List.of("", "", "", ""));
                for (int i = 0; i < fields.length(); i++) {
                    // Each field's c value is itself a JSON object in text form; the first of its
                    // values is taken, and an empty object gives an empty slot.
                    JSONObject content = new JSONObject(fields.getJSONObject(i).getString("c"));
                    values.set(fields.getJSONObject(i).getInt("n") - 1, content.isEmpty() ? "" : String.valueOf(content.get(content.keys().next())));
                }
                // The trailing-separator regex drops empty tail slots, so an entry without a note
                // reads "0: Cosmos, Science, 365" rather than ending in a comma; the leading
                // number is the stored status, which the trash test expects as 0, 1 and 2.
                result.put(values.get(0), entries.getJSONObject(uuid).getInt("status") + ": " + String.join(", ", values).replaceAll("(, )+$", ""));
            }
        }
        return result;
    }

    static void waitForServer(String title, String stored) throws Exception {
        // Polls until the text matches exactly; a missing entry gives null and simply keeps the
        // wait going.
        waitFor(title + " stored as " + stored, () -> stored.equals(server().get(title)));
    }

    static void shows(String title, boolean shown) throws Exception {
        // Waits for presence or absence alike, since both the list and the server update after the
        // action.
        waitFor("the list " + (shown ? "to show " : "not to show ") + title, () -> rows(entries()).contains(title) == shown);
    }

    static void tab(String name) throws Exception {
        fx(() -> {
            TabPane tabs = (TabPane) find(main, "statusFilterTabs");
            // Every tab is compared by its text; an unknown name selects nothing, and the wait
            // then only checks that the list is visible.
            for (Tab tab : tabs.getTabs()) if (name.equals(tab.getText())) tabs.getSelectionModel().select(tab);
            return null;
        });
        waitFor("the " + name + " tab", () -> entries().isVisible());
    }

    static void deleteSelected() throws Exception {
        fire(find(main, "deleteEntryButton"));
        // Deleting always asks first; OK in the Delete dialog confirms.
        fire(find(window("Delete"), "OK"));
    }

    @Test
    @Order(1)
    void copyOfAnEntryKeepsItsValues() throws Exception {
        select("Cosmos");
        fire(find(main, "copyEntryButton"));
        // The copy opens in an editor titled after the source entry, with its values filled in.
        Window copy = window("Cosmos");
        put(copy, "Title", "Cosmos II");
        fire(find(copy, "saveButton"));

        shows("Cosmos II", true);
        shows("Cosmos", true);
        waitForServer("Cosmos II", "0: Cosmos II, Science, 365");
        // Read without waiting: the copy has been stored, and the original must still hold its own
        // values.
        assertEquals("0: Cosmos, Science, 365", server().get("Cosmos"));
    }

    @Test
    @Order(2)
    void bulkEditChangesTheCheckedFieldOfTheSelectedEntries() throws Exception {
        select("Dune", "Emma");
        // The context menu needs a real row, so the first non-empty cell is used; the action
        // applies to the whole selection, not to that one row.
        Node row = fx(() -> entries().lookupAll(".cell").stream().filter(c -> !((IndexedCell<?>) c).isEmpty()).findFirst().orElseThrow());
        contextMenu(row, "Edit");
        Window bulk = window("Edit entries");
        // Only checked fields are written by the bulk editor; Note is the one checked, so Title,
        // Genre and Pages stay as they were.
        fx(() -> {
            ((CheckBox) find(bulk, "Note")).setSelected(true);
            return null;
        });
        put(bulk, "Note", "lent");
        fire(find(bulk, "saveButton"));

        waitForServer("Dune", "0: Dune, Fiction, 412, lent");
        waitForServer("Emma", "0: Emma, Fiction, 300, lent");
        // Cosmos was not selected, so it must keep its values and gain no note.
        assertEquals("0: Cosmos, Science, 365", server().get("Cosmos"));
    }

    @Test
    @Order(3)
    void anEntryWindowEditsTheEntryAsLastChanged() throws Exception {
        select("Dune");
        Node row = fx(() -> entries().lookupAll(".cell").stream().filter(c -> !((IndexedCell<?>) c).isEmpty()).findFirst().orElseThrow());
        contextMenu(row, "Open in new window");
        // The entry window opened here holds Dune as it was before the edit below.
        Window view = window("Dune");
        tab("Trash");
        tab("All");
        select("Dune");
        fire(find(main, "editEntryButton"));
        Window editor = windowWith("saveButton");
        put(editor, "Note", "returned");
        fire(find(editor, "saveButton"));
        waitForServer("Dune", "0: Dune, Fiction, 412, returned");

        // Editing from the older entry window must start from the last saved note, not from the
        // values the window opened with.
        fire(find(view, "editEntryButton"));
        Window again = windowWith("saveButton");
        // The Note field's input is found next to its label, through the label's parent.
        assertEquals("returned", fx(() -> text(((Parent) find(again, "Note").getParent()).lookup(".text-input"))));
        // Both windows are closed so later tests find only the main stage's windows.
        fx(() -> {
            ((Stage) again).close();
            ((Stage) view).close();
            return null;
        });
    }

    @Test
    @Order(4)
    void favouritesNeedTheFullVersion() throws Exception {
        select("Dune");
        fire(find(main, "addFavEntryButton"));
        Window lite = window("Lite version");
        // On the free plan the favourites button only shows the Lite message, so nothing is added.
        assertNotNull(find(lite, "This feature is not available in the Lite version."));
        fire(find(lite, "Close"));

        tab("Favorites");
        waitFor("an empty Favorites tab", () -> rows(entries()).isEmpty());
        tab("All");
        shows("Dune", true);
    }

    @Test
    @Order(5)
    void trashRestoreAndDeleteForGood() throws Exception {
        // Restore's shortcut does nothing outside Trash
        select("Dune");
        assertTrue(fx(() -> {
            // The Ctrl+R accelerator is run directly; outside Trash it must leave Dune in the
            // list.
            main.getScene().getAccelerators().get(new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN)).run();
            return ((ListView<Entry>) entries()).getItems().stream().anyMatch(e -> "Dune".equals(e.getTitle()));
        }));

        select("Cosmos");
        deleteSelected();
        shows("Cosmos", false);
        shows("Dune", true);
        // Deleting moves an entry to the trash: status 1 on the server, listed only under Trash.
        waitForServer("Cosmos", "1: Cosmos, Science, 365");
        tab("Trash");
        shows("Cosmos", true);
        shows("Dune", false);

        select("Cosmos");
        fire(find(main, "restoreEntryButton"));
        shows("Cosmos", false);
        // Restoring sets status 0 again and takes the entry out of the Trash list.
        waitForServer("Cosmos", "0: Cosmos, Science, 365");
        tab("All");
        shows("Cosmos", true);

        select("Cosmos");
        deleteSelected();
        tab("Trash");
        select("Cosmos");
        deleteSelected();
        shows("Cosmos", false);
        // Deleting from the trash gives status 2, and the entry shows in neither tab, though the
        // server still keeps its values.
        waitForServer("Cosmos", "2: Cosmos, Science, 365");
        tab("All");
        shows("Cosmos", false);
    }

    @Test
    @Order(6)
    void aPushWithTheServerDownEndsInASyncError() throws Exception {
        // The port is kept so a new server can take the same address once the old one is stopped.
        int port = URI.create(RunningProgram.cloud.getUrl()).getPort();
        RunningProgram.cloud.stop();
        // Cosmos II comes from the copy test, which runs first.
        select("Cosmos II");
        deleteSelected();
        shows("Cosmos II", false);
        // The progress indicator must stop and the error must name the refused connection, so a
        // failed push ends instead of spinning.
        waitFor("a sync error, not an endless sync", () -> !find(main, "statusProgress").isVisible()
                && text(find(main, "statusText")).contains("ConnectException"));
        // The new server reads the same state folder, so later tests keep their accounts and
        // entries.
        RunningProgram.cloud = new CloudServer(port, appDir.resolve("cloud-server").toFile());
    }

    @Test
    @Order(7)
    void showInLibraryOpensTheFoundEntryInTheCard() throws Exception {
        // offline, so no sync reloads the list once the library has opened
        int port = URI.create(RunningProgram.cloud.getUrl()).getPort();
        RunningProgram.cloud.stop();
        selectInTree("Search");
        waitFor("the search screen", () -> find(main, "queryField") != null);
        // The search reads the local index, so Emma is found with the server stopped.
        fx(() -> {
            ((TextInputControl) find(main, "queryField")).setText("Emma");
            return null;
        });
        waitFor("Emma found", () -> rows(find(main, "resultList")).contains("Emma"));
        // Emma is the only match, so the first result is Emma.
        fx(() -> {
            ((ListView<?>) find(main, "resultList")).getSelectionModel().select(0);
            return null;
        });
        menu(main, "Show in library");
        waitFor("the library screen", () -> find(main, "createButton") != null);
        // The card shows Emma once one of its labels carries the title.
        waitFor("Emma in the card", () -> ((Parent) find(main, "entryContainer")).lookupAll(".label").stream()
                .anyMatch(label -> "Emma".equals(text(label))));
        RunningProgram.cloud = new CloudServer(port, appDir.resolve("cloud-server").toFile());
    }

    @Test
    @Order(8)
    void groupByGenreShowsTotalsPerGroup() throws Exception {
        // Grouping is not in the Lite version; only a test may make an account paid: the plan is written into
        // the cloud replacement's state while it is stopped, and the program learns it on refresh.
        int port = URI.create(RunningProgram.cloud.getUrl()).getPort();
        RunningProgram.cloud.stop();
        // The stopped server may still be finishing requests it took, which write the state file;
        // the sleep keeps this edit from being overwritten.
        Thread.sleep(500); // requests already taken finish and save the state
        Path state = appDir.resolve("cloud-server/state.json");
        JSONObject saved = stored();
        // The plan is written into the state file directly, since no test call makes an account
        // paid.
        saved.getJSONObject("users").getJSONObject("lena").put("plan", "PRO");
        Files.writeString(state, saved.toString());
        RunningProgram.cloud = new CloudServer(port, state.getParent().toFile());
        menu(main, "Refresh");
        // The window title ends in Pro once a refresh has brought in the paid plan.
        waitFor("the full version", () -> main.getTitle().endsWith("Pro"));

        fire(find(main, "Group"));
        Window dialog = window("Group");
        fx(() -> {
            ListView<FieldTemplate> available = (ListView<FieldTemplate>) find(dialog, "source-list-view");
            available.getSelectionModel().select(available.getItems().stream().filter(f -> f.getTitle().equals("Genre")).findFirst().orElseThrow());
            return null;
        });
        // The first button of the selection view moves Genre into the grouping.
        fire(fx(() -> ((Parent) find(dialog, ".ListSelectionView")).lookupAll(".button").iterator().next()));
        fire(find(dialog, "OK"));

        // The Fiction group sums its two entries' pages: Dune 412 plus Emma 300 gives 712.
        waitFor("the Fiction group with its total", () -> rows(entries()).contains("Fiction Pages, Sum: 712"));
    }
}
