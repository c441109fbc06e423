package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.script.repos.LoadRepositoriesService;

import java.util.ArrayList;
import java.util.List;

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
 * Team and scripts of a library (jobs 92, 95) from the main window's library menu, and the catalog screen
 * (jobs 100, 102), against the two replacement servers.
 */
class TeamScriptsCatalogTest {

    @BeforeAll
    static void signInAndMakeLibrary() throws Exception {
        start();
        register("tess", "secret");
        signIn("tess", "secret");
        menu(mainStage(), "New library");
        Window editor = window("New");
        waitFor("the starter field", () -> find(editor, "Title") != null);
        fx(() -> {
            ((TextField) find(editor, "nameField")).setText("Team");
            return null;
        });
        fire(find(editor, "saveButton"));
        waitFor("Team in the tree", () -> treeItem("Team") != null);
    }

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> {
            for (Window w : windows(null)) if (w != mainStage()) w.hide();
            return null;
        });
    }

    static TreeItem<Object> treeItem(String text) throws Exception {
        @SuppressWarnings("unchecked") TreeView<Object> tree = (TreeView<Object>) find(mainStage(), "librariesTree");
        List<TreeItem<Object>> all = new ArrayList<>(tree.getRoot().getChildren());
        for (int i = 0; i < all.size(); i++) all.addAll(all.get(i).getChildren());
        return all.stream().filter(i -> text.equals(String.valueOf(i.getValue()))).findFirst().orElse(null);
    }

    /** Selects the item of the main window's tree, as a click on it does. */
    static TreeView<?> select(String text) throws Exception {
        TreeView<?> tree = (TreeView<?>) find(mainStage(), "librariesTree");
        fx(() -> {
            tree.getSelectionModel().clearSelection();
            ((TreeView<Object>) tree).getSelectionModel().select(treeItem(text));
            return null;
        });
        return tree;
    }

    static void selectCategory(String category) throws Exception {
        waitFor("the catalog", () -> find(mainStage(), "categoryTreeView") != null);
        @SuppressWarnings("unchecked") TreeView<Object> categories = (TreeView<Object>) find(mainStage(), "categoryTreeView");
        fx(() -> {
            categories.getSelectionModel().select(categories.getRoot().getChildren().stream()
                    .filter(i -> category.equals(String.valueOf(i.getValue()))).findFirst().orElseThrow());
            return null;
        });
    }

    static List<String> shownTemplates() throws Exception {
        @SuppressWarnings("unchecked") ListView<ListTemplatesResult.TemplatesListItem> list =
                (ListView<ListTemplatesResult.TemplatesListItem>) find(mainStage(), "templatesList");
        return fx(() -> list.isVisible() ? list.getItems().stream().map(ListTemplatesResult.TemplatesListItem::getTitle).toList() : List.of());
    }

    static long share(String title, int category) throws Exception {
        MementoAPI.GET.shareTemplate(new ShareTemplateController.ShareTemplateItem("{\"templates\":[]}", title, "", category, "flat:folder_blue.png", "en"));
        Thread.sleep(5);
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
        assertEquals(1, stored.length());
        JSONObject group = stored.getJSONObject(stored.keys().next());
        assertEquals("Editors", group.getString("title"));
        assertEquals("tess", group.getString("owner"));
    }

    @Test
    void scriptUsesALibraryFromAGitHubRepository() throws Exception {
        contextMenu(select("Team"), "Scripts");
        Window scripts = window("Scripts");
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
        waitFor("the repository's scripts", () -> tree.getRoot().getChildren().stream().anyMatch(r -> r.getChildren().size() == 2));
        fx(() -> {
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
        long apple = share("Apple", 5);
        long zoo = share("Zoo", 5);
        share("Mango", 5);
        share("Kiwi", 2);
        MementoAPI.GET.getCatalogTemplate(zoo);
        MementoAPI.GET.getCatalogTemplate(zoo);
        MementoAPI.GET.getCatalogTemplate(apple);

        select("Catalog");
        selectCategory("Hobbies");
        waitFor("the category's templates", () -> shownTemplates().size() == 3);
        assertEquals(List.of("Mango", "Zoo", "Apple"), shownTemplates());
        MenuButton sort = (MenuButton) find(mainStage(), "sortButton");
        for (String by : List.of("sortByName", "sortByDownloads")) {
            fx(() -> {
                ((RadioMenuItem) findItem(sort.getItems(), by)).setSelected(true);
                return null;
            });
            assertEquals(by.equals("sortByName") ? List.of("Apple", "Mango", "Zoo") : List.of("Zoo", "Apple", "Mango"), shownTemplates());
        }
    }

    @Test
    void ownTemplateDeleted() throws Exception {
        share("Old shelf", 3);
        select("Catalog");
        selectCategory("My templates");
        waitFor("my templates", () -> shownTemplates().contains("Old shelf"));
        @SuppressWarnings("unchecked") ListView<ListTemplatesResult.TemplatesListItem> list =
                (ListView<ListTemplatesResult.TemplatesListItem>) find(mainStage(), "templatesList");
        fx(() -> {
            list.getSelectionModel().select(list.getItems().stream().filter(t -> t.getTitle().equals("Old shelf")).findFirst().orElseThrow());
            return null;
        });
        fire(find(mainStage(), "deleteButton"));
        fire(find(window("Delete"), "OK"));

        assertFalse(shownTemplates().contains("Old shelf"));
        waitFor("the template gone from the server", () -> {
            JSONObject templates = stored().getJSONObject("templates");
            return templates.keySet().stream().noneMatch(id -> templates.getJSONObject(id).getString("title").equals("Old shelf"));
        });
    }
}
