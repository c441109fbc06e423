/*
 * Drives the main window's menus and screens: storage label, upgrade screen, search index rebuild,
 * about box, the Welcome screen's recent list, and closing with an unsaved edit. The setup creates
 * two cloud libraries through the API, Recipes with two entries and Journal with one, then signs
 * the program in. All tests share one running program, and only the closing test has an order set,
 * as the last. The closing test ends the program, so it waits for the save without the JavaFX
 * thread.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.search.Search;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The main window's menus and screens as a user drives them: storage label, upgrade screen, search index
 * rebuild, about, the Welcome screen's recent libraries, and (last, as it ends the program) the save prompt
 * on closing the main window with an edited entry.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {
    /**
     * Journal's id, kept so savedAs can read its entries from the local database.
     */
    static String journal;

    @BeforeAll
    static void startProgram() throws Exception {
        start();
        register("alice", "pw");
        MementoAPI.GET.auth("alice", "pw");
        cloudLibrary("Recipes", "Soup", "Bread");
        journal = cloudLibrary("Journal", "Monday");
        signIn("alice", "pw");
    }

    static String s(String key) {
        return CommonStrings.getString(key);
    }

    @Test
    void storageLabelShowsUsedSpaceOfThePlan() throws Exception {
        // A fresh free-plan account has stored nothing, so the label shows zero bytes and zero
        // percent of the plan's space.
        assertEquals(String.format(s("cloud_storage_space"), "0 bytes", "0%", "95 MB"), text(find(mainStage(), "storageSpaceLabel")));
    }

    @Test
    void upgradeScreenShowsCurrentPlanAndPricingPage() throws Exception {
        menu(mainStage(), s("main.menu.pricing"));
        waitFor("the upgrade screen", () -> find(mainStage(), "currentPlan") != null);
        assertEquals(String.format(s("upgrade.current_plan"), s("cloud.plan.FREE")), text(find(mainStage(), "currentPlan")));
        WebView page = (WebView) find(mainStage(), "webView");
        // The pricing page is loaded from the cloud server's address with the signed-in login as a
        // query parameter.
        assertEquals(cloud.getUrl() + "/pricing/pricing.jsp?user=alice", fx(() -> page.getEngine().getLocation()));
    }

    /** Opens the Search screen afresh (it reads the index as it is when it opens) and counts the hits for the query. */
    static int searchHits(String text) throws Exception {
        selectInTree(s("libraries.my"));
        selectInTree(s("search"));
        waitFor("the Search screen", () -> find(mainStage(), "queryField") != null);
        fx(() -> {
            ((TextInputControl) find(mainStage(), "queryField")).setText(text);
            return null;
        });
        // Gives the screen time to run the query before the results are counted.
        Thread.sleep(1000);
        return fx(() -> ((ListView<?>) find(mainStage(), "resultList")).getItems().size());
    }

    @Test
    void rebuildSearchIndexFindsEntriesAgain() throws Exception {
        openLibrary("Recipes");
        // Clearing the index first makes a zero count prove that later hits come from the rebuild.
        Search.GET.deleteAll();
        assertEquals(0, searchHits("Soup"));
        menu(mainStage(), s("main.menu.rebuild_search_index"));
        int hits = 0;
        // The rebuild may not be done when the menu returns, so up to ten searches are made,
        // stopping at the first that finds anything; only the Soup entry should match.
        for (int i = 0; i < 10 && hits == 0; i++) hits = searchHits("Soup");
        assertEquals(1, hits);
    }

    @Test
    void aboutShowsVersionAndBuild() throws Exception {
        menu(mainStage(), s("main.menu.about"));
        Window about = window(s("about"));
        Properties build = MementoApp.app.getProperties();
        // Only the end of the label is checked: a space followed by the version from the app's
        // build properties.
        assertTrue(text(find(about, "version")).endsWith(" " + build.getProperty("version")));
        assertEquals(String.format(s("build"), build.getProperty("build_number"), build.getProperty("build_time")), text(find(about, "build")));
        fire(find(about, "Close"));
        waitFor("About to close", () -> !about.isShowing());
    }

    @Test
    void welcomeListsRecentLibrariesNewestFirst() throws Exception {
        openLibrary("Recipes");
        openLibrary("Journal");
        selectInTree(s("libraries.my"));
        Pane recent = (Pane) find(mainStage(), "recentContentLayout");
        // Recent-library links are the hyperlinks placed directly in children of the recent
        // layout; other links in the window are left out.
        List<Node> links = all(mainStage(), ".Hyperlink").stream().filter(n -> recent.getChildren().contains(n.getParent())).toList();
        assertEquals(List.of("Journal", "Recipes"), links.stream().map(n -> ((Hyperlink) n).getText()).toList());
        // Recipes was opened first, so it is the second link; following it must open Recipes and
        // select it in the tree.
        fire(links.get(1));
        waitFor("Recipes opened", () -> find(mainStage(), "createButton") != null);
        assertEquals("Recipes", fx(() -> String.valueOf(((TreeView<?>) find(mainStage(), "librariesTree")).getSelectionModel().getSelectedItem().getValue())));
    }

    @SuppressWarnings("unchecked")
    @Test
    @Order(Integer.MAX_VALUE)
    void closingTheMainWindowAsksToSaveAnEditedEntry() throws Exception {
        openLibrary("Journal");
        waitFor("the entry", () -> find(mainStage(), "Monday") != null);
        Stage main = mainStage();
        // Every list in the entries container selects its first row, so Edit in the Edit menu has
        // an entry to act on; the item is looked up inside the menu with that id.
        MenuItem edit = fx(() -> {
            ((Pane) find(main, "entriesContainer")).getChildren().stream().filter(ListView.class::isInstance)
                    .forEach(list -> ((ListView<Object>) list).getSelectionModel().select(0));
            for (Menu menu : ((MenuBar) find(main, ".MenuBar")).getMenus())
                if ("mainMenuEdit".equals(menu.getId())) return findItem(menu.getItems(), s("edit"));
            return null;
        });
        // Fired later rather than inline, so the test thread is not held while the editor opens.
        later(edit::fire);
        Window editor = window("Monday");
        fx(() -> {
            ((TextInputControl) find(editor, ".TextArea")).setText("Tuesday");
            return null;
        });

        // The close request is queued the same way, since the save prompt it raises must appear
        // before the test can answer it.
        later(() -> main.fireEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSE_REQUEST)));
        Window prompt = windowWith(String.format(s("close_edit_entry_dialog"), "Monday"));
        fire(find(prompt, s("save")));
        // the program ends once its last window closes, so this waits without the JavaFX thread
        for (int i = 0; i < 100 && !savedAs("Tuesday"); i++) Thread.sleep(100);
        assertTrue(savedAs("Tuesday"));
    }

    static boolean savedAs(String title) {
        // Journal holds one entry, so the first one is the edited entry; field number 1 is its
        // text, which must now contain the new title.
        return Database.DB.entries(journal).values().iterator().next().getFieldByNumber(1).mContent.contains(title);
    }
}
