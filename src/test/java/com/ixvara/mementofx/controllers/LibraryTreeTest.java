/*
 * Drives the main window's library tree for an account that owns some libraries, has others shared
 * with it and opens public ones. The setup uses the API as three accounts in turn, switching with
 * auth, and each account's libraries are created under the account signed in at that moment.
 * Poems, with two entries, is shared to the program's account, and Atlas and Maps are shared to
 * every user; the program then signs in as its account. The tests act through menus and dialogs
 * and check the tree, the local database and the server, without a fixed order, so each test sets
 * up what it needs.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The main window's library tree as a user drives it: own and shared libraries, download, refresh, new library
 * and the free plan's limit, public libraries by address and detach, delete, properties.
 */
class LibraryTreeTest {
    /**
     * Shared API client; every call acts as the account last passed to auth, so a test that
     * switches must switch back.
     */
    static final MementoAPI api = MementoAPI.GET;
    static String poems, atlas, maps, drafts;

    @BeforeAll
    static void startProgram() throws Exception {
        start();
        register("alice", "pw");
        register("bob", "pw");
        register("carol", "pw");
        api.auth("bob", "pw");
        poems = cloudLibrary("Poems", "Ode", "Sonnet");
        share(poems, "alice");
        api.auth("carol", "pw");
        atlas = cloudLibrary("Atlas");
        share(atlas, "_all_memento_users_");
        maps = cloudLibrary("Maps");
        share(maps, "_all_memento_users_");
        api.auth("alice", "pw");
        cloudLibrary("Recipes");
        drafts = cloudLibrary("Drafts");
        signIn("alice", "pw");
    }

    /**
     * Grants read access to one login, or with the all-users login makes the library public, which
     * the tests see as it landing under the public libraries.
     */
    static void share(String lib, String user) throws Exception {
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mUserLogin = user;
        right.mRead = 1;
        api.setRight(lib, right);
    }

    /**
     * UI texts come from the resource strings, so the tests match whatever the program shows.
     */
    static String s(String key) {
        return CommonStrings.getString(key);
    }

    /** The address the owner's properties give the library. */
    static String address(String lib) throws Exception {
        // Built from the short code in the library's rights descriptor, read through the API as
        // the owner.
        return "http://shared-catalog.example/s/" + api.getRights(lib).getDescriptor().mModel.mShorter;
    }

    /**
     * Returns the dialog so a caller can check that it stays open on a failed address and retype
     * in it.
     */
    static Window openByAddress(String address) throws Exception {
        menu(mainStage(), s("main.menu.open_by_url"));
        Window dialog = window(s("open_by_url.title"));
        fx(() -> {
            ((TextInputControl) find(dialog, ".TextField")).setText(address);
            return null;
        });
        fire(find(dialog, "OK"));
        return dialog;
    }

    static void confirm(String title) throws Exception {
        fire(find(window(title), "OK"));
    }

    @Test
    void treePutsOwnLibrariesUnderMineAndOthersUnderShared() throws Exception {
        assertSame(treeItem(s("libraries.my")), treeItem("Recipes").getParent());
        assertSame(treeItem(s("libraries.shared")), treeItem("Poems").getParent());
    }

    @Test
    void downloadCloudLibraryWithItsEntries() throws Exception {
        openLibrary("Poems");
        waitFor("the entries", () -> find(mainStage(), "Ode") != null && find(mainStage(), "Sonnet") != null);
        assertEquals(2, Database.DB.entries(poems).size());
    }

    @Test
    void refreshAddsALibrarySharedMeanwhile() throws Exception {
        // The try block makes the API act as the signed-in account again even if creating or
        // sharing fails.
        try {
            api.auth("bob", "pw");
            share(cloudLibrary("Letters"), "alice");
        } finally {
            api.auth("alice", "pw");
        }
        // The tree does not change on its own: Letters only appears after the menu's refresh.
        assertNull(treeItem("Letters"));
        menu(mainStage(), s("main.menu.refresh"));
        waitFor("Letters in the tree", () -> treeItem("Letters") != null);
        assertSame(treeItem(s("libraries.shared")), treeItem("Letters").getParent());
    }

    @Test
    void newLibraryAndTheFourthOnTheFreePlanGivesTheLimit() throws Exception {
        menu(mainStage(), s("main.menu.new_library"));
        Window edit = window(s("library.new"));
        fx(() -> {
            ((TextInputControl) find(edit, "nameField")).setText("Films");
            return null;
        });
        fire(find(edit, "saveButton"));
        waitFor("Films in the tree", () -> treeItem("Films") != null);
        assertSame(treeItem(s("libraries.my")), treeItem("Films").getParent());
        // Creating from the window must also reach the server, owned by the signed-in account.
        assertTrue(api.getCloudLibraries().getLibraries().stream().anyMatch(l -> l.mModel.mTitle.equals("Films") && l.mOwner.equals("alice")));

        // Tops up own libraries to three through the API, counting what the tree holds now; with
        // Films, Recipes and Drafts already there it adds none, but after Drafts is deleted it
        // adds one.
        for (int own = treeItem(s("libraries.my")).getChildren().size(); own < 3; own++) cloudLibrary("Extra " + own);
        menu(mainStage(), s("main.menu.refresh"));
        waitFor("three own libraries", () -> treeItem(s("libraries.my")).getChildren().size() == 3);
        menu(mainStage(), s("main.menu.new_library"));
        Window limit = window(s("limit.libraries.title"));
        assertNotNull(find(limit, s("limit.libraries.text")));
        // The limit dialog replaces the new-library window, so no editor may be left open.
        assertTrue(windows(s("library.new")).isEmpty());
        fire(find(limit, "Close"));
    }

    @Test
    void openPublicLibraryByItsAddressAndAnUnknownOne() throws Exception {
        Window dialog = openByAddress("http://shared-catalog.example/s/unknown");
        // An unknown address leaves the dialog open with a not-found message, so the same dialog
        // is reused below.
        waitFor("the not found message", () -> find(dialog, s("open_by_url.not_found")) != null);
        assertTrue(dialog.isShowing());
        String address = address(atlas);
        fx(() -> {
            ((TextInputControl) find(dialog, ".TextField")).setText(address);
            return null;
        });
        fire(find(dialog, "OK"));
        waitFor("Atlas in the tree", () -> treeItem("Atlas") != null);
        assertFalse(dialog.isShowing());
        assertSame(treeItem(s("public_libraries")), treeItem("Atlas").getParent());
        // A public library is kept apart from own libraries in the local database, keyed by its
        // id.
        assertTrue(Database.DB.publicLibraries().containsKey(atlas));
    }

    @Test
    void detachPublicLibrary() throws Exception {
        openByAddress(address(maps));
        waitFor("Maps in the tree", () -> treeItem("Maps") != null);
        // After File › Refresh the public library is still found: opening it again adds no second item.
        menu(mainStage(), s("main.menu.refresh"));
        // Waits for the refresh to settle, since there is nothing visible to poll for before
        // reopening.
        Thread.sleep(1000);
        openByAddress(address(maps));
        waitFor("the dialog closed", () -> windows(s("open_by_url.title")).isEmpty());
        // Reopening the same address closes the dialog yet must leave exactly one Maps item.
        assertEquals(1, fx(() -> treeItem(s("public_libraries")).getChildren().stream()
                .filter(i -> "Maps".equals(String.valueOf(i.getValue()))).count()));
        selectInTree("Maps");
        contextMenu(find(mainStage(), "librariesTree"), s("library.detach"));
        confirm(s("library.detach"));
        waitFor("Maps out of the tree", () -> treeItem("Maps") == null);
        assertFalse(Database.DB.publicLibraries().containsKey(maps));
        // Detaching must not have raised any exception that reached the program's uncaught
        // handler.
        assertEquals(List.of(), uncaught);
    }

    @Test
    void deleteOwnLibrary() throws Exception {
        openLibrary("Drafts");
        contextMenu(find(mainStage(), "librariesTree"), s("delete"));
        confirm(s("delete"));
        waitFor("Drafts out of the tree", () -> treeItem("Drafts") == null);
        // Deletion is checked on both sides: the tree, then the server polled until the library is
        // gone.
        waitFor("Drafts gone from the server", () -> api.getCloudLibraries().getByUUID(drafts) == null);
        // No local copy is left for the Welcome screen's recent list to offer.
        assertFalse(Database.DB.libraries().containsKey(drafts));
    }

    @Test
    void propertiesShowAddressAndAuthor() throws Exception {
        selectInTree("Poems");
        contextMenu(find(mainStage(), "librariesTree"), s("library.properties"));
        Window dialog = window("Poems");
        assertEquals(address(poems), text(find(dialog, "address")));
        // The author is the owner who created Poems through the API in the setup.
        assertEquals("bob", text(find(dialog, "author")));
        fire(find(dialog, "Close"));
    }
}
