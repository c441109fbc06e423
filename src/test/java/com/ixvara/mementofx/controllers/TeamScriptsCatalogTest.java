/*
 * Drives the main window against the two replacement servers: a user group made in the users
 * manager, a user added to a library where he already has rights, a script that uses a library
 * from a GitHub repository, and the catalog's listing, sorting, deleting and downloading of
 * templates, plus an entry made by an action and then trashed. One program, the account tess and
 * the library Team are set up once and shared by every test, and results are checked both on
 * screen and in what stored() reports the server holds. After each test every window but the main
 * stage is hidden, so the windows looked up by title in the next test are the ones it opens. The
 * helpers select tree items and catalog entries on the JavaFX thread, as clicks would.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.RunningProgram;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.script.repos.LoadRepositoriesService;

import java.util.List;
import java.util.UUID;

import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.fxmisc.richtext.CodeArea;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Team and scripts of a library from the main window's library menu and screen, and the
 * catalog screen, against the two replacement servers.
 */
class TeamScriptsCatalogTest {

    @BeforeAll
    static void signInAndMakeLibrary() throws Exception {
        // Starts the program, then registers and signs in tess; the library Team is created
        // through the new-library editor and saved, and the wait covers its arrival in the tree.
        start();
        register("tess", "secret");
        signIn("tess", "secret");
        fire(find(newLibrary("Team"), "saveButton"));
        waitFor("Team in the tree", () -> treeItem("Team") != null);
    }

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> {
            // Hiding every other window keeps dialogs left open by one test from being matched in
            // the next.
            for (Window w : windows(null)) if (w != mainStage()) w.hide();
            return null;
        });
    }

    /** Selects the item of the main window's tree, as a click on it does. */
    static TreeView<?> select(String text) throws Exception {
        TreeView<?> tree = (TreeView<?>) find(mainStage(), "librariesTree");
        fx(() -> {
            // Clearing first means selecting an item that is already selected still fires a
            // selection change, so the screen for it loads again.
            tree.getSelectionModel().clearSelection();
            ((TreeView<Object>) tree).getSelectionModel().select((TreeItem<Object>) treeItem(text));
            return null;
        });
        return tree;
    }

    static void selectCategory(String category) throws Exception {
        // The category tree exists only once the catalog screen has loaded after Catalog was
        // selected.
        waitFor("the catalog", () -> find(mainStage(), "categoryTreeView") != null);
        @SuppressWarnings("unchecked") TreeView<Object> categories = (TreeView<Object>) find(mainStage(), "categoryTreeView");
        fx(() -> {
            // Picks the root child whose value reads as the category name; an unknown name throws.
            categories.getSelectionModel().select(categories.getRoot().getChildren().stream()
                    .filter(i -> category.equals(String.valueOf(i.getValue()))).findFirst().orElseThrow());
            return null;
        });
    }

    static List<String> shownTemplates() throws Exception {
        @SuppressWarnings("unchecked") ListView<ListTemplatesResult.TemplatesListItem> list =
                (ListView<ListTemplatesResult.TemplatesListItem>) find(mainStage(), "templatesList");
        // Reports an empty list while the list is hidden, so a wait on its titles only passes once
        // the list is on screen.
        return fx(() -> list.isVisible() ? list.getItems().stream().map(ListTemplatesResult.TemplatesListItem::getTitle).toList() : List.of());
    }

    /** Catalog › My templates, and the template of that title selected in the list. */
    static void selectOwnTemplate(String title) throws Exception {
        select("Catalog");
        selectCategory("My templates");
        // Waits for the shared template to appear, since My templates loads after the category is
        // picked.
        waitFor("my templates", () -> shownTemplates().contains(title));
        @SuppressWarnings("unchecked") ListView<ListTemplatesResult.TemplatesListItem> list =
                (ListView<ListTemplatesResult.TemplatesListItem>) find(mainStage(), "templatesList");
        fx(() -> {
            // Throws when no template in the list has that title.
            list.getSelectionModel().select(list.getItems().stream().filter(t -> t.getTitle().equals(title)).findFirst().orElseThrow());
            return null;
        });
    }

    static long share(String title, int category) throws Exception {
        // Shares a template with no templates in it straight through the API, with the given title
        // and category number.
        MementoAPI.GET.shareTemplate(new ShareTemplateController.ShareTemplateItem("{\"templates\":[]}", title, "", category, "flat:folder_blue.png", "en"));
        Thread.sleep(5);
        // The id is found by title among the stored templates; with duplicate titles the first one
        // met is taken.
        JSONObject templates = stored().getJSONObject("templates");
        return templates.keySet().stream().map(templates::getJSONObject).filter(t -> title.equals(t.getString("title")))
                .findFirst().orElseThrow().getLong("id");
    }

    @Test
    void userGroupCreatedInTheUsersManager() throws Exception {
        contextMenu(select("Team"), "Permissions");
        fire(find(window("Permissions"), "addUserButton"));
        fire(find(windowWith("Open users manager"), "Open users manager"));
        Window manager = window("Users manager");
        // Create group stays disabled until the team has loaded in the manager.
        waitFor("the team loaded", () -> !find(manager, "Create group").isDisabled());
        fire(find(manager, "Create group"));
        Window name = window("Create group");
        fx(() -> {
            ((TextField) find(name, ".TextField")).setText("Editors");
            return null;
        });
        fire(find(name, "OK"));

        @SuppressWarnings("unchecked") TableView<UserGroupModel3> groups = (TableView<UserGroupModel3>) find(manager, "groupsTable");
        waitFor("the group in the table", () -> groups.getItems().stream().anyMatch(g -> "Editors".equals(g.getTitle())));
        JSONObject stored = stored().getJSONObject("groups");
        // Exactly one group is expected, so this test relies on no other test here making a group.
        assertEquals(1, stored.length());
        JSONObject group = stored.getJSONObject(stored.keys().next());
        assertEquals("Editors", group.getString("title"));
        assertEquals("tess", group.getString("owner"));
    }

    @Test
    void addingAUserWhoHasRightsKeepsThem() throws Exception {
        // bob gets a read right of 2 straight through the API before the dialog opens, so the
        // permissions table starts with his one row.
        register("bob", "secret");
        String team = Database.DB.libraries().values().stream().filter(l -> "Team".equals(l.getTitle())).findFirst().orElseThrow().getUuid();
        LibraryRightModel3 readOnly = new LibraryRightModel3();
        readOnly.mUserLogin = "bob";
        readOnly.mRead = 2;
        MementoAPI.GET.setRight(team, readOnly);
        contextMenu(select("Team"), "Permissions");
        Window permissions = window("Permissions");
        waitFor("bob's row", () -> ((TableView<?>) find(permissions, "permissionsTable")).getItems().size() == 1);

        fire(find(permissions, "addUserButton"));
        Window popup = windowWith("findButton");
        fx(() -> {
            ((TextField) find(popup, "userName")).setText("bob");
            return null;
        });
        // Adding bob again through the popup must leave his stored read right at 2.
        fire(find(popup, "findButton"));
        waitFor("the popup closed", () -> !popup.isShowing());
        Thread.sleep(500); // a request already sent is stored
        assertEquals(2, stored().getJSONObject("libs").getJSONObject(team).getJSONObject("rights").getJSONObject("bob").getInt("r"));
    }

    @Test
    void scriptUsesALibraryFromAGitHubRepository() throws Exception {
        contextMenu(select("Team"), "Scripts");
        Window scripts = window("Scripts");
        // Adds an action so that the script editor is available; deleteJsButton is what opens the
        // JavaScript libraries window here.
        fire(find(scripts, "Add action"));
        fire(find(scripts, "deleteJsButton"));
        Window libraries = window("JavaScript libraries");
        fire(find(libraries, "addRepoButton"));
        Window popup = windowWith("repositoryURL");
        fx(() -> {
            ((TextField) find(popup, "repositoryURL")).setText("https://github.com/demo/scripts/lib");
            return null;
        });
        fire(find(popup, "okButton"));
        TreeView<?> tree = (TreeView<?>) find(libraries, "libTree");
        // Waits until some repository node holds two scripts, which means the repository has
        // loaded.
        waitFor("the repository's scripts", () -> tree.getRoot().getChildren().stream().anyMatch(r -> r.getChildren().size() == 2));
        fx(() -> {
            // Ticks every item whose id ends in /greeting.js, under any repository.
            tree.getRoot().getChildren().stream().flatMap(r -> r.getChildren().stream())
                    .filter(i -> ((LoadRepositoriesService.JavaScriptLibrary) i.getValue()).getId().endsWith("/greeting.js"))
                    .forEach(i -> ((CheckBoxTreeItem<?>) i).setSelected(true));
            return null;
        });
        fire(find(libraries, "OK"));
        fx(() -> {
            ((CodeArea) find(scripts, "script")).replaceText("log(greeting('Ann'))");
            return null;
        });
        fire(find(scripts, "runButtonToolbar"));

        ListView<?> console = (ListView<?>) find(scripts, "consoleList");
        waitFor("the greeting in the output", () -> console.getItems().contains("Hello, Ann"));
    }

    @Test
    void catalogListsACategoryAndSorts() throws Exception {
        // Three templates go to category 5, shown as Hobbies, and one to category 2, which must
        // not be listed.
        long apple = share("Apple", 5);
        long zoo = share("Zoo", 5);
        share("Mango", 5);
        share("Kiwi", 2);
        // Downloads give Zoo 2, Apple 1 and Mango 0, which decide the downloads order below.
        MementoAPI.GET.getCatalogTemplate(zoo);
        MementoAPI.GET.getCatalogTemplate(zoo);
        MementoAPI.GET.getCatalogTemplate(apple);

        select("Catalog");
        selectCategory("Hobbies");
        waitFor("the category's templates", () -> shownTemplates().size() == 3);
        // Before any sort is picked the order is the reverse of the order they were shared.
        assertEquals(List.of("Mango", "Zoo", "Apple"), shownTemplates());
        MenuButton sort = (MenuButton) find(mainStage(), "sortButton");
        for (String by : List.of("sortByName", "sortByDownloads")) {
            fx(() -> {
                ((RadioMenuItem) findItem(sort.getItems(), by)).setSelected(true);
                return null;
            });
            // By name gives Apple, Mango, Zoo; by downloads gives Zoo (2), Apple (1), Mango (0).
            assertEquals(by.equals("sortByName") ? List.of("Apple", "Mango", "Zoo") : List.of("Zoo", "Apple", "Mango"), shownTemplates());
        }
    }

    @Test
    void ownTemplateDeleted() throws Exception {
        share("Old shelf", 3);
        selectOwnTemplate("Old shelf");
        fire(find(mainStage(), "deleteButton"));
        fire(find(window("Delete"), "OK"));

        // The list drops the template at once, while the server is only waited on.
        assertFalse(shownTemplates().contains("Old shelf"));
        waitFor("the template gone from the server", () -> {
            JSONObject templates = stored().getJSONObject("templates");
            return templates.keySet().stream().noneMatch(id -> templates.getJSONObject(id).getString("title").equals("Old shelf"));
        });
    }

    @Test
    void entryMadeByAnActionScriptMovesToTrash() throws Exception {
        // A library whose action, run from the library screen's toolbar, makes an entry.
        LocalLibrary library = LocalLibrary.create();
        // Two fields: Title numbered 1 and used in the entry title, Integer numbered 2, both on
        // the default page.
        library.setTitle("Trees");
        FieldTemplate name = new FieldTemplate(UUID.randomUUID().toString(), "Title", new StringFieldController(), library.getUuid());
        name.setNumber(1);
        name.setUsage(FieldUsage.USAGE_IN_TITLE);
        FieldTemplate count = new FieldTemplate(UUID.randomUUID().toString(), "Integer", new IntFieldController(), library.getUuid());
        count.setNumber(2);
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(List.of(1, 2)));
        library.getOptions().mEntryPages = pages.toJsonString();
        // An action run from the library's context whose script creates the entry Maple with
        // Integer 3.
        Trigger action = new Trigger();
        action.setName("Plant");
        action.setEvent(TriggerEvents.ACTION.name());
        action.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        action.setScript("lib().create({'Title':'Maple','Integer':3})");
        library.getOptions().mTriggers = Trigger.toJson(List.of(action));
        // The library editor is opened with the library and its two fields, and saving it creates
        // the library.
        later(() -> MementoApp.app.openEditLibrary(library, List.of(name, count)));
        fire(find(window("Trees"), "saveButton"));
        openLibrary("Trees");

        fire(find(mainStage(), "actionButton"));
        // Waits for both the row on screen and a local data version of 1, which shows the entry
        // has been pushed.
        waitFor("Maple in the list and pushed", () -> rows(entries()).stream().anyMatch(r -> r.startsWith("Maple"))
                && Database.DB.libraries().get(library.getUuid()).getDataVersion() == 1);
        // Qualified because this class's own select(String) would otherwise be called.
        RunningProgram.select("Maple");
        contextMenu(find(mainStage(), ".EntriesListCell"), "Delete");
        fire(find(window("Delete"), "OK"));
        waitFor("Maple trashed on the server", () -> {
            JSONObject entries = stored().getJSONObject("libs").getJSONObject(library.getUuid()).getJSONObject("entries");
            // The server holds one entry for the library, and its status is 1 after the delete.
            return entries.length() == 1 && entries.getJSONObject(entries.keys().next()).getInt("status") == 1;
        });
        // The local entry gets the same status 1.
        assertEquals(1, Database.DB.entries(library.getUuid()).values().iterator().next().getStatus());
    }

    @Test
    void libraryFromATemplateReachesTheServerWithItsPages() throws Exception {
        // A template field has no library, so its library id is null; the page lists field 1 only.
        FieldTemplate title = new FieldTemplate(UUID.randomUUID().toString(), "Title", new StringFieldController(), null);
        title.setNumber(1);
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(List.of(1)));
        // The template body is a TemplateContainer holding the field and the pages, shared as
        // Wines in category 7.
        MementoAPI.GET.shareTemplate(new ShareTemplateController.ShareTemplateItem(ModelUtils.gson.toJson(
                new CatalogController.TemplateContainer(List.of(title), pages.toJsonString())), "Wines", "", 7, "flat:folder_blue.png", "en"));
        selectOwnTemplate("Wines");
        // Downloading opens the library editor titled Wines; saving it makes the library and sends
        // it to the server.
        fire(find(mainStage(), "downloadButton"));
        fire(find(window("Wines"), "saveButton"));
        waitFor("Wines in the tree", () -> treeItem("Wines") != null);

        JSONObject libs = stored().getJSONObject("libs");
        JSONObject wines = libs.keySet().stream().map(libs::getJSONObject).filter(l -> "Wines".equals(l.getString("title"))).findFirst().orElseThrow();
        // optString gives null when the server has no pages option, and the message then shows
        // what the options held.
        String storedPages = wines.getJSONObject("options").optString("pages", null);
        assertNotNull(storedPages, "the server holds the library's pages: " + wines.getJSONObject("options"));
        assertEquals(List.of(1), List.copyOf(EntryPages.fromJson(storedPages).getDefaultPage()._fieldIndexes));
    }
}
