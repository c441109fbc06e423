package com.ixvara.mementofx;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;

import stubs.cloud.CloudServer;
import stubs.web.WebApisServer;

/**
 * The program as start.sh runs it, for the job tests: the replacement servers from stubs/ on free ports, a
 * temporary app folder whose config.properties points at the cloud replacement, the web-API addresses as
 * system properties, and MementoApp launched on the JavaFX toolkit (one program per test class: surefire
 * gives each class its own JVM). The helpers find, fire and wait as a user's clicks would; find also sees the
 * controls of a toolbar's overflow menu and of tabs not shown.
 */
public final class RunningProgram {
    public static CloudServer cloud;
    public static String webUrl;
    public static Path appDir;
    /** Exceptions no code caught; MementoApp.main would show them and end the program. */
    public static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    private RunningProgram() {
    }

    /** Starts the servers and the program and waits for its login window; config lines go into config.properties. */
    public static synchronized void start(String... config) throws Exception {
        if (cloud != null) return;
        appDir = Files.createTempDirectory("mementofx-test");
        cloud = new CloudServer(0, appDir.resolve("cloud-server").toFile());
        webUrl = "http://127.0.0.1:" + WebApisServer.start(0).getAddress().getPort() + "/";
        System.setProperty(SystemUtils.APP_DIR_PROPERTY, appDir.toString());
        System.setProperty("autofill.googlebooks.url", webUrl);
        System.setProperty("autofill.tmdb.url", webUrl + "3/");
        System.setProperty("autofill.musicbrainz.url", webUrl + "ws/2/");
        System.setProperty("autofill.coverart.url", webUrl);
        System.setProperty("scripts.github.api.url", webUrl);
        Files.writeString(appDir.resolve("config.properties"), "private_server=true\nprivate_server_host="
                + cloud.getUrl().substring("http://".length()) + "\n" + String.join("\n", config) + "\n");
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        Thread launcher = new Thread(() -> Application.launch(MementoApp.class), "app-launch");
        launcher.setDaemon(true);
        launcher.start();
        waitFor("the login window", () -> MementoApp.app != null && find(mainStage(), "login") != null);
    }

    /** Makes the account on the cloud replacement, as Create account would. */
    public static void register(String login, String pass) throws Exception {
        MementoAPI.GET.register(login, pass, login + "@example.org", false);
    }

    /** Types the login and password into the login window, presses Sign in and waits for the main window. */
    public static void signIn(String login, String pass) throws Exception {
        fx(() -> {
            ((TextInputControl) find(mainStage(), "userField")).setText(login);
            ((TextInputControl) find(mainStage(), "passwordField")).setText(pass);
            return null;
        });
        fire(find(mainStage(), "login"));
        waitFor("the main window", () -> find(mainStage(), "librariesTree") != null);
    }

    public static Stage mainStage() throws Exception {
        return fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && s.getIcons().size() > 0 && s.getOwner() == null).findFirst().orElse(null));
    }

    /** Runs on the JavaFX thread and returns its result. */
    public static <T> T fx(Callable<T> call) throws Exception {
        if (Platform.isFxApplicationThread()) return call.call();
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Runs on the JavaFX thread without waiting: for actions that open a modal dialog. */
    public static void later(Runnable action) {
        Platform.runLater(action);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(fx(condition))) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The showing windows whose title contains the text (null: all). */
    public static List<Window> windows(String title) throws Exception {
        return fx(() -> new ArrayList<>(Window.getWindows().filtered(w -> w.isShowing()
                && (title == null || w instanceof Stage s && s.getTitle() != null && s.getTitle().contains(title)))));
    }

    /** Waits for a showing window whose title contains the text. */
    public static Window window(String title) throws Exception {
        waitFor("window " + title, () -> !windows(title).isEmpty());
        return windows(title).get(0);
    }

    /** Waits for a showing window that holds a node with this fx:id, text or class (popups and untitled dialogs). */
    public static Window windowWith(String key) throws Exception {
        waitFor("a window with " + key, () -> {
            for (Window w : windows(null)) if (!all(w, key).isEmpty()) return true;
            return false;
        });
        for (Window w : windows(null)) if (!all(w, key).isEmpty()) return w;
        throw new AssertionError("no window with " + key);
    }

    /** The shown text of a control, as a user reads it. */
    public static String text(Node node) {
        if (node instanceof Labeled l) return l.getText();
        if (node instanceof TextInputControl t) return t.getText();
        if (node instanceof ComboBoxBase<?> c) return String.valueOf(c.getValue());
        if (node instanceof javafx.scene.text.Text t) return t.getText();
        return null;
    }

    /** The nodes of a window with this fx:id, this text or (".Class") this class, tab contents included. */
    public static List<Node> all(Window window, String key) throws Exception {
        return fx(() -> {
            List<Node> found = new ArrayList<>();
            if (window == null || window.getScene() == null) return found;
            Deque<Node> queue = new ArrayDeque<>(List.of(window.getScene().getRoot()));
            while (!queue.isEmpty()) {
                Node n = queue.poll();
                if (key.equals(n.getId()) || key.equals(text(n)) || key.equals("." + n.getClass().getSimpleName())) found.add(n);
                if (n instanceof Parent p) queue.addAll(p.getChildrenUnmodifiable());
                if (n instanceof ScrollPane sp && sp.getContent() != null) queue.add(sp.getContent());
                if (n instanceof TabPane tp) for (Tab t : tp.getTabs()) if (t.getContent() != null) queue.add(t.getContent());
                // a toolbar's items that don't fit wait in its overflow menu, out of the scene graph
                if (n instanceof ToolBar tb) for (Node item : tb.getItems()) if (item.getParent() == null) queue.add(item);
            }
            return found;
        });
    }

    /** The first visible node for the key (or the first found), null if none. */
    public static Node find(Window window, String key) throws Exception {
        List<Node> found = all(window, key);
        return found.stream().filter(Node::isVisible).findFirst().orElse(found.isEmpty() ? null : found.get(0));
    }

    /** Fires a button as a click does; the handler may open a modal dialog, so this does not wait for it. */
    public static void fire(Node button) throws Exception {
        later(() -> ((ButtonBase) button).fire());
        Thread.sleep(300);
    }

    /** Fires the menu item with this text or id from the window's menu bar. */
    public static void menu(Window window, String item) throws Exception {
        MenuItem found = fx(() -> {
            for (Node bar : all(window, ".MenuBar"))
                for (Menu m : ((MenuBar) bar).getMenus()) {
                    MenuItem mi = findItem(List.of(m), item);
                    if (mi != null) return mi;
                }
            return null;
        });
        if (found == null) throw new AssertionError("no menu item " + item);
        later(found::fire);
        Thread.sleep(300);
    }

    /** Fires the item with this text or id of a control's context menu. */
    public static void contextMenu(Node node, String item) throws Exception {
        MenuItem found = fx(() -> {
            ContextMenu menu = ((Control) node).getContextMenu();
            return menu == null ? null : findItem(menu.getItems(), item);
        });
        if (found == null) throw new AssertionError("no context menu item " + item);
        later(found::fire);
        Thread.sleep(300);
    }

    public static MenuItem findItem(List<MenuItem> items, String key) {
        for (MenuItem mi : items) {
            if (key.equals(mi.getText()) || key.equals(mi.getId())) return mi;
            if (mi instanceof Menu m) {
                MenuItem found = findItem(m.getItems(), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the cloud replacement stores now (its state.json). */
    public static JSONObject stored() throws Exception {
        return new JSONObject(Files.readString(appDir.resolve("cloud-server/state.json")));
    }

    /** File > New library: the name and the fields as (type, name) pairs typed in; returns the unsaved window. */
    public static Window newLibrary(String title, String... typesAndNames) throws Exception {
        menu(mainStage(), "New library");
        Window editor = window("New");
        waitFor("the first field", () -> field(editor, "Title") != null);
        fx(() -> { ((TextInputControl) find(editor, "nameField")).setText(title); return null; });
        for (int i = 0; i < typesAndNames.length; i += 2) {
            String type = typesAndNames[i], name = typesAndNames[i + 1];
            MenuItem add = fx(() -> findItem(((MenuButton) find(editor, "addFieldButton")).getItems(), type));
            later(add::fire);
            waitFor("the new field's name cell", () -> {
                Node cell = ((Parent) find(editor, "fieldsTable")).lookupAll(".text-field").stream()
                        .filter(n -> n instanceof TextField t && type.equals(t.getText())).findFirst().orElse(null);
                if (cell != null) {
                    ((TextField) cell).setText(name);
                    cell.fireEvent(new ActionEvent());
                }
                return cell != null;
            });
        }
        return editor;
    }

    /** The field of that name in an edit library window. */
    public static FieldTemplate field(Window editor, String name) throws Exception {
        return fx(() -> {
            Deque<TreeItem<?>> items = new ArrayDeque<>(List.of(((TreeTableView<?>) find(editor, "fieldsTable")).getRoot()));
            while (!items.isEmpty()) {
                TreeItem<?> item = items.poll();
                if (item.getValue() instanceof FieldTemplate t && name.equals(t.getTitle())) return t;
                items.addAll(item.getChildren());
            }
            return null;
        });
    }

    /** Makes a library on the cloud as the account MementoAPI is signed in with: a text field "Title" that names the entries, one entry per title. */
    public static String cloudLibrary(String title, String... entryTitles) throws Exception {
        String lib = UUID.randomUUID().toString();
        MementoAPI.GET.uploadLibrary(new MementoUploadLibraryCommand3.UploadLibrary(lib, title, "flat:folder_blue.png", -13783129, 18));
        FieldTemplate field = new FieldTemplate(UUID.randomUUID().toString(), "Title", new StringFieldController(), lib);
        field.setNumber(1);
        field.setUsage(FieldUsage.USAGE_IN_TITLE);
        MementoPushCommand3.PushAttr.LibraryModelContainer model = new MementoPushCommand3.PushAttr.LibraryModelContainer(18);
        model.addField(field.createModel());
        MementoAPI.GET.pushModel(lib, 1, 0, model);
        List<EntryModel3> entries = new ArrayList<>();
        for (String entryTitle : entryTitles) {
            EntryModel3 entry = new EntryModel3(UUID.randomUUID().toString(), 1, 2, EntryModel3.STATUS_NORMAL);
            entry.mFieldValues.add(new FieldValueModel3(1, "{\"s\":\"" + entryTitle + "\"}"));
            entries.add(entry);
        }
        if (!entries.isEmpty()) MementoAPI.GET.pushEntries(lib, 2, 0, entries);
        return lib;
    }

    /** The item of the main window's library tree (a group or a library) that shows this text, null if none. */
    public static TreeItem<?> treeItem(String text) throws Exception {
        return fx(() -> {
            Deque<TreeItem<?>> queue = new ArrayDeque<>(List.of(((TreeView<?>) find(mainStage(), "librariesTree")).getRoot()));
            while (!queue.isEmpty()) {
                TreeItem<?> item = queue.poll();
                if (text.equals(String.valueOf(item.getValue()))) return item;
                queue.addAll(item.getChildren());
            }
            return null;
        });
    }

    /** Selects the tree item that shows this text, as a click on it does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void selectInTree(String text) throws Exception {
        waitFor(text + " in the tree", () -> treeItem(text) != null);
        TreeItem item = treeItem(text);
        fx(() -> {
            ((TreeView) find(mainStage(), "librariesTree")).getSelectionModel().select(item);
            return null;
        });
    }

    /** Opens a library from the tree as a user does, downloading it first where it has no local copy, and waits for its entries, synchronized. */
    public static void openLibrary(String title) throws Exception {
        selectInTree(title);
        waitFor("the library " + title, () -> find(mainStage(), "createButton") != null
                || find(mainStage(), CommonStrings.getString("download_library.download")) != null);
        Node download = find(mainStage(), CommonStrings.getString("download_library.download"));
        if (download != null) fire(download);
        waitFor("the entries of " + title + ", synchronized", () -> entries() != null && entries().isVisible()
                && "Synchronized".equals(text(find(mainStage(), "statusText"))));
        Thread.sleep(1000); // the list loads once more after the sync
    }

    /** The library screen's entries list (a list, or a tree when grouped). */
    public static Control entries() throws Exception {
        Node container = find(mainStage(), "entriesContainer");
        return container == null ? null : (Control) ((Parent) container).getChildrenUnmodifiable().get(0);
    }

    /** The rows a list or tree shows, top down, each as the texts in it joined by spaces. */
    public static List<String> rows(Node view) throws Exception {
        return fx(() -> view.lookupAll(".cell").stream().map(n -> (IndexedCell<?>) n).filter(c -> c.isVisible() && !c.isEmpty())
                .sorted(Comparator.comparingInt(IndexedCell::getIndex))
                .map(c -> Stream.concat(Stream.of(c.getText()), c.lookupAll(".label").stream().map(l -> ((Labeled) l).getText()))
                        .filter(t -> t != null && !t.isBlank()).collect(Collectors.joining(" ")))
                .collect(Collectors.toList()));
    }

    /** Selects the entries with these titles in the library screen's list. */
    public static void select(String... titles) throws Exception {
        fx(() -> {
            ListView<Entry> list = (ListView<Entry>) entries();
            list.getSelectionModel().clearSelection();
            for (int i = 0; i < list.getItems().size(); i++)
                if (Arrays.asList(titles).contains(list.getItems().get(i).getTitle())) list.getSelectionModel().select(i);
            return null;
        });
    }

    /** Types the text into the editor beside the label (or check box) of a field. */
    public static void put(Window window, String label, String text) throws Exception {
        fx(() -> {
            Node title = all(window, label).stream().filter(n -> n instanceof Labeled).findFirst().orElseThrow();
            ((TextInputControl) title.getParent().lookupAll(".text-input").iterator().next()).setText(text);
            return null;
        });
    }

    /** New entry in the open library: fills the fields as (label, text) pairs, saves and waits for the first in the list. */
    public static void addEntry(String library, String... labelsAndTexts) throws Exception {
        fire(find(mainStage(), "createButton"));
        Window editor = window(library);
        for (int i = 0; i < labelsAndTexts.length; i += 2) put(editor, labelsAndTexts[i], labelsAndTexts[i + 1]);
        fire(find(editor, "saveButton"));
        waitFor(labelsAndTexts[1] + " in the list", () -> rows(entries()).contains(labelsAndTexts[1]));
    }
}
