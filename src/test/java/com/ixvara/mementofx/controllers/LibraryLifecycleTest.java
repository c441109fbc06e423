package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.util.List;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Libraries over their life in the main window: made in the edit-library window or from a catalog template,
 * opened by address, refreshed, detached and deleted, with entries made by scripts, against the cloud replacement.
 */
class LibraryLifecycleTest {

    @BeforeAll
    static void signedIn() throws Exception {
        start();
        register("bob", "pw-bob");
        register("ann", "pw-ann");
        signIn("ann", "pw-ann");
    }

    static TreeView<?> tree() throws Exception {
        return (TreeView<?>) find(mainStage(), "librariesTree");
    }

    /** The tree's library items under the group with this title. */
    static List<String> group(String title) throws Exception {
        return fx(() -> tree().getRoot().getChildren().stream().filter(g -> title.equals(String.valueOf(g.getValue())))
                .flatMap(g -> g.getChildren().stream()).map(i -> String.valueOf(i.getValue())).toList());
    }

    static void select(String title) throws Exception {
        waitFor(title + " in the tree", () -> item(tree().getRoot(), title) != null);
        fx(() -> {
            ((TreeView) tree()).getSelectionModel().select(item(tree().getRoot(), title));
            return null;
        });
    }

    static TreeItem<?> item(TreeItem<?> parent, String title) {
        for (TreeItem<?> child : parent.getChildren()) {
            if (title.equals(String.valueOf(child.getValue()))) return child;
            TreeItem<?> found = item(child, title);
            if (found != null) return found;
        }
        return null;
    }

    /** Confirms the alert with this title. */
    static void confirm(String title) throws Exception {
        fire(find(window(title), "OK"));
    }

    /** Saves a new library from the edit-library window, as File › New library does, and waits for the tree to list it. */
    static LocalLibrary newLibrary(String title, String triggersJson) throws Exception {
        LocalLibrary library = LocalLibrary.create();
        FieldTemplate name = new FieldTemplate(UUID.randomUUID().toString(), "Title", new StringFieldController(), library.getUuid());
        name.setNumber(1);
        FieldTemplate count = new FieldTemplate(UUID.randomUUID().toString(), "Integer", new IntFieldController(), library.getUuid());
        count.setNumber(2);
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(List.of(1, 2)));
        library.getOptions().mEntryPages = pages.toJsonString();
        library.getOptions().mTriggers = triggersJson;
        later(() -> MementoApp.app.openEditLibrary(library, List.of(name, count)));
        Window editor = window("New library");
        fx(() -> {
            ((TextInputControl) all(editor, ".TextField").get(0)).setText(title);
            return null;
        });
        fire(find(editor, "saveButton"));
        waitFor(title + " under My libraries", () -> group("My libraries").contains(title));
        return library;
    }

    @Test
    void publicLibraryIsStillFoundAfterRefresh() throws Exception {
        String lib = UUID.randomUUID().toString();
        MementoAPI.GET.auth("bob", "pw-bob");
        MementoAPI.GET.uploadLibrary(new com.ixvara.memento.client3.MementoUploadLibraryCommand3.UploadLibrary(lib, "Bob's recipes", LibraryIconLoader.DEFAULT_ICON_ID, -13783129, 18));
        LibraryRightModel3 everyone = new LibraryRightModel3();
        everyone.mUserLogin = "_all_memento_users_";
        everyone.mRead = 1;
        MementoAPI.GET.setRight(lib, everyone);
        MementoAPI.GET.auth("ann", "pw-ann");

        for (int i = 0; i < 2; i++) {
            menu(mainStage(), "Open library by URL");
            Window dialog = window("Open library by address");
            fx(() -> {
                ((TextInputControl) all(dialog, ".TextField").get(0)).setText("http://library.example/" + lib);
                return null;
            });
            fire(find(dialog, "OK"));
            waitFor("the library opened", () -> group("Public libraries").contains("Bob's recipes") && windows("Open library").isEmpty());
            menu(mainStage(), "Refresh");
            Thread.sleep(1000);
        }
        assertEquals(List.of("Bob's recipes"), group("Public libraries"), "opening the address again adds no second item");

        select("Bob's recipes");
        contextMenu(tree(), "Detach");
        confirm("Detach");
        waitFor("the detached library gone", () -> group("Public libraries").isEmpty());
        assertFalse(Database.DB.libraries().containsKey(lib));
        assertEquals(List.of(), uncaught);
    }

    @Test
    void deletedLibraryLeavesNoLocalCopy() throws Exception {
        LocalLibrary library = newLibrary("Old notes", null);
        select("Old notes");
        waitFor("the library screen", () -> find(mainStage(), "statusFilterTabs") != null);

        contextMenu(tree(), "Delete");
        confirm("Delete");
        waitFor("the deleted library gone", () -> !group("My libraries").contains("Old notes"));
        waitFor("the server's delete", () -> MementoAPI.GET.getCloudLibraries().getByUUID(library.getUuid()) == null);
        assertFalse(Database.DB.libraries().containsKey(library.getUuid()));

        select("My libraries");
        waitFor("the Welcome screen", () -> find(mainStage(), "recentContentLayout") != null);
        assertNull(find(mainStage(), "Old notes"), "the Welcome screen's recent list no longer offers it");
    }

    @Test
    void entryMadeByActionScriptMovesToTrash() throws Exception {
        Trigger action = new Trigger();
        action.setName("Plant");
        action.setEvent(TriggerEvents.ACTION.name());
        action.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        action.setScript("lib().create({'Title':'Maple','Integer':3})");
        LocalLibrary library = newLibrary("Trees", Trigger.toJson(List.of(action)));
        select("Trees");
        waitFor("the action button", () -> find(mainStage(), "actionButton") != null && find(mainStage(), "actionButton").isVisible());

        fire(find(mainStage(), "actionButton"));
        ListView<?> list = (ListView<?>) all(mainStage(), ".ListView").stream().filter(l -> l.getId() == null).findFirst().orElseThrow();
        waitFor("Maple in the list and pushed", () -> list.getItems().size() == 1
                && Database.DB.libraries().get(library.getUuid()).getDataVersion() == 1);
        fx(() -> {
            list.getSelectionModel().select(0);
            return null;
        });
        contextMenu(find(mainStage(), ".EntriesListCell"), "Delete");
        confirm("Delete");
        waitFor("Maple trashed on the server", () -> serverEntries(library).size() == 1
                && serverEntries(library).get(0).getStatus() == 1);
        String maple = serverEntries(library).get(0).getUUID();
        assertEquals(1, Database.DB.entries(library.getUuid()).get(maple).getStatus());
    }

    static List<EntryModel3> serverEntries(LocalLibrary library) throws Exception {
        return MementoAPI.GET.pullEntries(library.getUuid(), MementoAPI.GET.pullModel(library.getUuid(), 0, 0).getModelVersion(), 0).getEntries();
    }

    @Test
    void libraryFromCatalogTemplateReachesServerWithItsPages() throws Exception {
        FieldTemplate title = new FieldTemplate(UUID.randomUUID().toString(), "Title", new StringFieldController(), null);
        title.setNumber(1);
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(List.of(1)));
        MementoAPI.GET.shareTemplate(new ShareTemplateController.ShareTemplateItem(ModelUtils.gson.toJson(
                new CatalogController.TemplateContainer(List.of(title), pages.toJsonString())), "Wines", "A cellar", 3, LibraryIconLoader.DEFAULT_ICON_ID, "en"));

        select("Catalog");
        Node categories = find(mainStage(), "categoryTreeView");
        fx(() -> {
            ((TreeView<?>) categories).getSelectionModel().select(1); // "my"
            return null;
        });
        ListView<?> templates = (ListView<?>) find(mainStage(), "templatesList");
        waitFor("the template listed", () -> templates.getItems().size() == 1);
        fx(() -> {
            templates.getSelectionModel().select(0);
            return null;
        });
        fire(find(mainStage(), "downloadButton"));
        fire(find(window("Wines"), "saveButton"));
        waitFor("Wines under My libraries", () -> group("My libraries").contains("Wines"));

        String lib = MementoAPI.GET.getCloudLibraries().getLibraries().stream()
                .filter(l -> l.mModel.mTitle.equals("Wines")).findFirst().orElseThrow().mModel.mUUID;
        String storedPages = MementoAPI.GET.pullModel(lib, 0, 0).getLibraryOptions().mEntryPages;
        assertNotNull(storedPages, "the server holds the library's pages");
        assertEquals(1, EntryPages.fromJson(storedPages).getDefaultPage()._fieldIndexes.size());
    }
}
