/*
 * Drives the main window: a tree of libraries on the left, a content pane that swaps in FXML
 * views, the Edit and Data menus, a status bar and a pop-up console. setCloudLibs must run first;
 * it stores the server's library list, master user and storage, builds the tree groups and
 * installs the selection listener. Selecting a node then loads the matching view through
 * openMainContent, which moves event-bus subscription and menu customization to the new content
 * controller. Tree items for libraries are indexed by UUID in librariesTreeItems, which showEntry,
 * showLibrary, refreshes and event handlers use to find and reselect nodes. The status bar is
 * rebound to a per-source StatusDescription, keyed by library UUID or view name, that library
 * operation events keep up to date.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.client.DeleteLibraryService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.UpdateLibraryListService;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.AboutDialog;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.EnterLibraryPassDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryPropertiesDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.LiteLimitDialog;
import com.ixvara.mementofx.dialogs.OpenLibraryByURLDialog;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.FullStorageEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.UpdateStorageEvent;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.search.RebuildIndexService;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.io.FileUtils;

public class MainController extends BorderPane implements Initializable{

    private static final Logger log = Logger.getLogger(MainController.class.getName());

    @FXML
    ListView consoleList;

    @FXML
    BorderPane console;

    @FXML
    Hyperlink statusMore;

    /**
     * Shows used and maximum cloud storage as written by setStorageSpace.
     */
    public Label storageSpaceLabel;

    @FXML
    Menu mainMenuEdit;

    @FXML
    TreeView librariesTree;

    @FXML
    Pane libraryContainer;

    @FXML
    ProgressIndicator statusProgress;

    @FXML
    Label statusText;

    @FXML
    ImageView statusIcon;
    public Label consoleTitle;
    public Menu mainMenuData;
    public Menu languageMenuItem;
    public MenuItem pricingMenuItem;
    /**
     * The user's cloud libraries, kept sorted by title with a collator so the tree groups list
     * them alphabetically.
     */
    private List<LibraryDescriptor3> cloudLibs;
    /**
     * Node that opens the search view; also the target the Find menu item selects.
     */
    private TreeItem searchTreeItem;

    public void setCloudLibs(MementoGetMyLibrariesCommand3.GetMyLibrariesResult myLibraries) {
        // Order matters: the storage must be set before the tree so that plan checks work, and the
        // tree must exist before optionLibrariesTree selects myLibrariesRoot, which fires the new
        // listener and opens the welcome view.
        this.cloudLibs = myLibraries.getLibraries();
        masterUser.set(myLibraries.getMaster());
        setStorageSpace(myLibraries.getUserStorage());
        sortLibs();
        buildLibrariesTree();
        optionLibrariesTree();
        checkUpdate();
    }

    /**
     * Maps a library UUID to its tree node, for libraries in the My, Shared and Public groups.
     * Selection by UUID, detach and delete all go through this map, so a node added to the tree
     * without an entry here cannot be reselected or removed by UUID.
     */
    private Map<String,TreeItem<LibraryTreeItem>> librariesTreeItems = new HashMap<>();
    /**
     * Reloads the library list from the server; on success onUpdateLibrariesList rebuilds the
     * cloud groups.
     */
    private UpdateLibraryListService updateLibraryListService = new UpdateLibraryListService();
    private TreeItem<String> sharedLibrariesRoot;
    private TreeItem<String> myLibrariesRoot;
    private CheckUpdateService checkUpdateService = new CheckUpdateService();
    private TreeItem<String> catalogTreeItem;
    private UserStorageModel3 storage;
    /**
     * Group node for libraries opened by URL; stays null until the first public library is added,
     * so callers create it on demand.
     */
    private TreeItem<String> publicLibraries;
    /**
     * Non-empty when the result of the library query names a master user; initialize disables the
     * pricing menu item while it holds a value.
     */
    private SimpleStringProperty masterUser = new SimpleStringProperty();

    /**
     * The controller of the view currently in libraryContainer, or null; it is the one subscribed
     * to the event bus and asked to customize the menus.
     */
    private Object contentController;
    /**
     * Entry to select the next time a library view opens; showEntry sets it and openLibrary
     * consumes it with getAndSet(null), so it applies once.
     */
    private AtomicReference<String> selectEntryUUID = new AtomicReference<>();
    /**
     * Set by the Find menu item so openSearch limits the search to the library that was open;
     * openSearch resets it on every call.
     */
    private AtomicBoolean searchByLibrary = new AtomicBoolean(false);
    /**
     * One StatusDescription per source key, kept so a library's last operation status is still
     * shown when the user returns to it.
     */
    private ConcurrentMap<String, StatusDescription> statusMap = new ConcurrentHashMap<>();

    public void checkUpdate(){
        checkUpdateService.restart();
    }

    public void onExit(ActionEvent actionEvent) {
        Platform.exit();
    }

    public void rebuildSearchIndex(ActionEvent actionEvent){
        // Indexes the cloud list as it is at the time of the call.
        RebuildIndexService service = new RebuildIndexService(cloudLibs);
        service.reindex();
    }

    public void onAbout(ActionEvent actionEvent) {
        new AboutDialog().showAndWait();
    }

    public void closeConsole(ActionEvent actionEvent) {
        console.setVisible(false);
        consoleList.getItems().clear();
    }

    public void logout(ActionEvent actionEvent){
        // Removing both stored options and committing before switching views means a later start
        // will not find the saved password.
        Database.DB.mainOptionsString().remove("pass");
        Database.DB.mainOptionsString().remove("save_pass");
        Database.DB.commit();
        MementoApp.app.gotoLogin();
        MementoAPI.GET.logout();
    }

    public void onCheckUpdateNow(ActionEvent actionEvent) {
        checkUpdateService.checkNow();
    }

    public void onNewLibrary(ActionEvent actionEvent) {
        // Counts only the children of the My group, so shared and public libraries do not count;
        // with a FREE plan and three own libraries, 3 >= 3 shows the limit dialog instead of the
        // editor.
        if (isFree() && getMyLibrariesCount() >= 3) {
            MementoApp.app.gaEventHit("limit", "libraries", null);
            showLibraryLimitDialog();
        } else {
            MementoApp.app.openEditLibrary(LocalLibrary.create());
        }
    }

    public void showLibraryLimitDialog() {
        new CloudLimitDialog("limit.libraries.title", CommonStrings.getString("limit.libraries.text")).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    /**
     * Requires the tree to have been built by setCloudLibs, since myLibrariesRoot is created
     * there.
     */
    public int getMyLibrariesCount(){
        return myLibrariesRoot.getChildren().size();
    }

    /**
     * Returns false after showing the lite dialog, so callers should stop the action; true means
     * no lite restriction applies.
     */
    public boolean checkLiteLimit(){
        if (MementoApp.app.isLite()){
            new LiteLimitDialog().showAndWait().ifPresent(ifPresentOpenUpgrade());
            return false;
        }
        return true;
    }

    public void onOpenByURL(ActionEvent actionEvent) {
        new OpenLibraryByURLDialog().showAndWait().ifPresent(this::addPublicLibrary);
    }

    private void addPublicLibrary(LibraryDescriptor3 lib) {
        // A library already in the tree, as cloud or public, is not added twice and is only
        // selected.
        if (!librariesTreeItems.containsKey(lib.mModel.mUUID)) {
            MementoApp.app.gaEventHit("feature", "add_by_url", null);
            if (publicLibraries == null) {
                // Index 2 puts the Public group after My and Shared and before Search and Catalog.
                librariesTree.getRoot().getChildren().add(2, createPublicLibrariesTreeItem());
            }
            addLibraryTreeItem(lib, publicLibraries);
            // The descriptor is stored and committed so buildLibrariesTree can restore the Public
            // group on the next start.
            Database.DB.publicLibraries().put(lib.mModel.mUUID, lib);
            Database.DB.commit();
        }
        librariesTree.getSelectionModel().select(librariesTreeItems.get(lib.mModel.mUUID));
    }

    private TreeItem<String> createPublicLibrariesTreeItem() {
        publicLibraries = new TreeItem<>(CommonStrings.getString("public_libraries"));
        publicLibraries.setGraphic(new ImageView("/images/toolbar/data-sheet-16.png"));
        publicLibraries.setExpanded(true);
        return publicLibraries;
    }

    public void onOpenHomepage(ActionEvent actionEvent) {
        MementoApp.app.getHostServices().showDocument("http://homepage.example");
    }

    public void onOpenForum(ActionEvent actionEvent) {
        MementoApp.app.getHostServices().showDocument("https://groups.google.com/group/example-forum");
    }

    public void onOpenUpgradePlan(ActionEvent actionEvent) {
        openUpgrade();
    }

    private void buildLibrariesTree() {
        // The root label is never shown, because optionLibrariesTree hides the root.
        TreeItem<String> root = new TreeItem<>("Libraries");

        root.setExpanded(true);

        myLibrariesRoot = new TreeItem<>(CommonStrings.getString("libraries.my"));
        myLibrariesRoot.setGraphic(new ImageView("/images/toolbar/cloud-16.png"));
        myLibrariesRoot.setExpanded(true);
        root.getChildren().add(myLibrariesRoot);

        sharedLibrariesRoot = new TreeItem<>(CommonStrings.getString("libraries.shared"));
        sharedLibrariesRoot.setExpanded(true);
        sharedLibrariesRoot.setGraphic(new ImageView("/images/toolbar/user-group-16.png"));
        root.getChildren().add(sharedLibrariesRoot);

        searchTreeItem = new TreeItem<>(CommonStrings.getString("search"));
        searchTreeItem.setGraphic(new ImageView("/images/toolbar/search-16.png"));
        root.getChildren().add(searchTreeItem);

        catalogTreeItem = new TreeItem<>(CommonStrings.getString("catalog"));
        catalogTreeItem.setGraphic(new ImageView("/images/toolbar/catalog.png"));
        root.getChildren().add(catalogTreeItem);

        // Cloud groups are filled before the public ones so a library that is both cloud and
        // public appears only under My or Shared.
        buildLibrariesTreeContent();

        // Without stored public libraries no Public group is created, leaving publicLibraries null
        // until addPublicLibrary needs it.
        if (Database.DB.publicLibraries().isEmpty() == false) {
            buildPublicLibrariesTreeContent(root);
        }

        librariesTree.setRoot(root);
    }

    private void buildPublicLibrariesTreeContent(TreeItem root) {
        root.getChildren().add(2, createPublicLibrariesTreeItem());
        // The filter skips UUIDs already mapped by buildLibrariesTreeContent, and each added
        // library is registered in librariesTreeItems.
        Database.DB.publicLibraries().values().stream().sorted(getLibraryDescriptorComparator()).filter(lib -> !librariesTreeItems.containsKey(lib.mModel.mUUID)).forEach(lib -> addLibraryTreeItem(lib, publicLibraries));
    }

    private void buildLibrariesTreeContent() {
        // Public libraries stay in their group, so only the items of the cloud groups are dropped.
        librariesTreeItems.values().removeIf(item -> (TreeItem) item.getParent() != publicLibraries);

        for (LibraryDescriptor3 lib : cloudLibs) {
            // A library goes under My only when its owner equals the logged-in user name; every
            // other library goes under Shared.
            TreeItem<String> parent = lib.mOwner.equals(MementoAPI.GET.getUserName()) ? myLibrariesRoot : sharedLibrariesRoot;
            addLibraryTreeItem(lib, parent);
        }
    }

    private void addLibraryTreeItem(LibraryDescriptor3 lib, TreeItem parent) {
        // Frozen libraries are drawn disabled but still selectable; the selection listener handles
        // them.
        TreeItem<LibraryTreeItem> item = createLibraryTreeItem(lib, lib.mFrozen);
        parent.getChildren().add(item);
        librariesTreeItems.put(lib.mModel.mUUID, item);
    }

    private TreeItem<LibraryTreeItem> createLibraryTreeItem(LibraryDescriptor3 lib, boolean disabled) {
        TreeItem<LibraryTreeItem> item = new TreeItem<>(new LibraryTreeItem(lib));
        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(lib, 16));
        if (disabled){
            // show disabled libraries in grayscale
            ColorAdjust monochrome = new ColorAdjust(0, -1.0, 0, 0);
            imageView.setEffect(monochrome);
        }
        item.setGraphic(imageView);
        return item;
    }

    private void optionLibrariesTree(){
        librariesTree.setShowRoot(false);
        // Library nodes open the library, or for frozen ones return to the welcome view and show a
        // notice; Search, Catalog and My open their views; other group nodes such as Shared or
        // Public change nothing.
        librariesTree.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            final TreeItem item = (TreeItem) newValue;
            if (item == null){
                // Selection becomes null when a node is removed or select(null) is called, which
                // empties the content pane.
                clearContent();
            }else if (item.getValue() instanceof LibraryTreeItem){
                LibraryTreeItem libraryTreeItem = (LibraryTreeItem) item.getValue();
                if (libraryTreeItem.cloudDescriptor.mFrozen == true) {
                    // The jump back to the My node is deferred with Platform.runLater so it
                    // happens after the current selection change has been delivered rather than
                    // inside it.
                    Platform.runLater(() -> {
                        gotoWelcome();
                        showLibraryFrozenDialog(libraryTreeItem.cloudDescriptor);
                    });
                } else {
                    openLibrary(libraryTreeItem.cloudDescriptor);
                }
            }else if (item == searchTreeItem){
                openSearch();
            }else if (item == catalogTreeItem){
                openCatalog();
            }else if (item == myLibrariesRoot){
                openWelcome();
            }
        });

        librariesTree.setContextMenu(createLibrariesContextMenu());
        // Selecting My here triggers the listener installed above and so shows the welcome view
        // initially.
        librariesTree.getSelectionModel().select(myLibrariesRoot);
    }

    private void showLibraryFrozenDialog(LibraryDescriptor3 cloudDescriptor) {
        new CloudLimitDialog(cloudDescriptor.mModel.mTitle, CommonStrings.getString("limit.library.frozen")).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    public void gotoWelcome(){
        librariesTree.getSelectionModel().select(myLibrariesRoot);
    }

    private void openWelcome(){
        WelcomeController controller = (WelcomeController) openMainContent("/views/welcome.fxml", null);
        // The welcome view is told whether the user has at least one own library.
        controller.init(getMyLibrariesCount() > 0);
        setCurrentStatusSource("welcome");
    }

    public void openUpgrade() {
        // Clearing the selection first fires the listener with null, which clears the content
        // before the upgrade view is loaded.
        librariesTree.getSelectionModel().select(null);
        MementoApp.app.gaEventHit("limit", "open_upgrade", null);

        UpgradeStorageController controller = (UpgradeStorageController) openMainContent("/views/upgrade.fxml", null);
        controller.init(storage);
        setCurrentStatusSource("upgrade");
    }

    private void openCatalog() {
        CatalogController controller = (CatalogController) openMainContent("/views/catalog.fxml", null);
        setCurrentStatusSource("catalog");
    }

    private ContextMenu createLibrariesContextMenu(){
        // Each item is passed a binding over the current selection; owner-only items use
        // createIsOwnerBinding, Properties needs any library, Detach needs a node in the Public
        // group.
        MenuItem menuItems[] = {
                UIUtils.createMenuItem("refresh", null, event -> refresh(event), null, null),

                UIUtils.createMenuItem("edit", null, event -> MementoApp.app.openEditLibrary(getSelectedLocalLibrary()), null, createIsOwnerBinding()),

                UIUtils.createMenuItem("library.permissions", null, event -> new LibraryPermissionsDialog(getSelectedLocalLibrary()).show(), null, createIsOwnerBinding()),

                UIUtils.createMenuItem("library.scripts", null, event -> new LibraryTriggersDialog(getSelectedLocalLibrary()).show(), null, createIsOwnerBinding()),

                UIUtils.createMenuItem("library.properties", null, event -> new LibraryPropertiesDialog(getSelectedLibrary()).showAndWait(), null, Bindings.createBooleanBinding( () -> getSelectedLibrary() != null, librariesTree.getSelectionModel().selectedItemProperty())),

                new SeparatorMenuItem(),

                UIUtils.createMenuItem("delete", null, event -> onDeleteLibrary(event), null, createIsOwnerBinding()),

                UIUtils.createMenuItem("library.detach", null, event -> onDetachPublicLibrary(event), null, createIsPublicLibraryBinding())
        };

        return new ContextMenu(menuItems);
    }

    private BooleanBinding createIsOwnerBinding() {
        // getSelectedLocalLibrary reads the database, which is not observable, so the binding also
        // depends on libraryContainer's children to be recomputed when a new view is loaded for
        // the same selection, such as after a download. A fresh binding is built for each menu
        // item.
        return Bindings.createBooleanBinding(()-> getSelectedLocalLibrary() != null && getSelectedLocalLibrary().isOwner(), librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren());
    }

    private BooleanBinding createIsPublicLibraryBinding() {
        return Bindings.createBooleanBinding(() -> {
            // Only direct children of the Public group count, so a library listed under My or
            // Shared is never offered for detaching.
            return librariesTree.getSelectionModel().getSelectedItem() != null && ((TreeItem) librariesTree.getSelectionModel().getSelectedItem()).getParent() == publicLibraries;
        }, librariesTree.getSelectionModel().selectedItemProperty());
    }

    private void onDetachPublicLibrary(ActionEvent actionEvent) {
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("library.detach"));
        alert.setContentText(String.format(CommonStrings.getString("library.detach.confirmation"), getSelectedLibrary().mModel.mTitle));
        // Only the OK button confirms; closing or cancelling the alert leaves the library in
        // place.
        if (alert.showAndWait().get() == ButtonType.OK) {
            String libUUID = getSelectedLibrary().mModel.mUUID;
            // Detaching removes only the local data and the tree node; no server request is made.
            Database.DB.deleteLibrary(libUUID);
            deleteLibraryTreeItem(libUUID);
        }
    }

    private void onDeleteLibrary(ActionEvent actionEvent){
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("delete"));
        alert.setContentText(String.format(CommonStrings.getString("library.delete.confirmation"), getSelectedLocalLibrary().getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK){
            LocalLibrary library = getSelectedLocalLibrary();
            //remove from the tree immediately without waiting for the server response
            deleteLibraryTreeItem(library.getUuid());
            // The local copy is removed at once while DeleteLibraryService deletes it on the
            // server in the background.
            Database.DB.deleteLibrary(library.getUuid());
            new DeleteLibraryService(library.getUuid()).start();
            MementoApp.app.gaEventHit("feature", "delete_library", null);
        }
    }

    private void deleteLibraryTreeItem(String libUUID) {
        TreeItem<LibraryTreeItem> libraryTreeItem = librariesTreeItems.get(libUUID);
        // Removing the node and then selecting null makes the listener clear the content pane.
        libraryTreeItem.getParent().getChildren().remove(libraryTreeItem);
        librariesTreeItems.remove(libUUID);
        librariesTree.getSelectionModel().select(null);
    }

    public void refresh(ActionEvent actionEvent){
        updateLibraryListService.restart();
        // An open library view also pulls its entries, independently of the list reload.
        if (contentController instanceof LibraryController) {
            ((LibraryController) contentController).pullEntries();
        }
    }

    private LibraryDescriptor3 getSelectedLibrary(){
        TreeItem treeItem = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
        // Returns null for group nodes such as My or Search and when nothing is selected.
        return ((treeItem != null) && (treeItem.getValue() instanceof LibraryTreeItem))? ((LibraryTreeItem)treeItem.getValue()).cloudDescriptor : null;
    }

    /**
     * The descriptor of a library shown in the tree, or null.
     */
    public LibraryDescriptor3 getLibraryDescriptorByUUID(String libUUID) {
        // Looks only in librariesTreeItems, so cloud and public libraries count, and the
        // descriptor reflects any replacement made by onChangeLibraryEvent.
        TreeItem<LibraryTreeItem> item = librariesTreeItems.get(libUUID);
        return item != null ? item.getValue().cloudDescriptor : null;
    }

    /**
     * Lets the user pick one of the tree's libraries that have a local copy.
     */
    public Optional<LocalLibrary> openSelectLibraryDialog() {
        ListView<LocalLibrary> list = new ListView<>();
        // Libraries in the tree without a local copy are dropped because the database lookup
        // returns null; the rest are sorted by title with a collator.
        list.getItems().setAll(librariesTreeItems.keySet().stream()
                .map(uuid -> Database.DB.libraries().get(uuid)).filter(l -> l != null)
                .sorted((first, second) -> TextUtils.compareWithCollator(first.getTitle(), second.getTitle()))
                .collect(Collectors.toList()));
        list.setCellFactory(listView -> new ListCell<LocalLibrary>() {
            @Override
            protected void updateItem(LocalLibrary item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so empty cells must reset both text and graphic.
                setText(empty || item == null ? null : item.getTitle());
                setGraphic(empty || item == null ? null : new ImageView(LibraryIconLoader.GET.loadLibraryIcon(item, 16)));
            }
        });
        Dialog<LocalLibrary> dialog = new Dialog<>();
        dialog.setTitle(CommonStrings.getString("select_library"));
        dialog.getDialogPane().setContent(list);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        // OK stays disabled until a library is selected.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        // Cancel converts to null, which the dialog returns as an empty Optional.
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? list.getSelectionModel().getSelectedItem() : null);
        return dialog.showAndWait();
    }

    private LocalLibrary getSelectedLocalLibrary(){
        LibraryDescriptor3 descriptor = getSelectedLibrary();
        // A library in the tree that has not been downloaded yields null here.
        return (descriptor != null) ? Database.DB.libraries().get(descriptor.mModel.mUUID) : null;
    }

    /**
     * Value type of library nodes in the tree; toString supplies the label the tree cell shows.
     */
    public static class LibraryTreeItem{
        public LibraryDescriptor3 cloudDescriptor;
        public LibraryTreeItem(LibraryDescriptor3 cloudDescriptor){
            this.cloudDescriptor = cloudDescriptor;
        }

        @Override
        public String toString() {
            return cloudDescriptor.mModel.mTitle;
        }
    }

    public void openLibrary(LibraryDescriptor3 cloudDescriptor){
        log.info("Open cloud library, title: " + cloudDescriptor.mModel.mTitle + ", id: " + cloudDescriptor.mModel.mUUID);

        LocalLibrary localLibrary = Database.DB.libraries().get(cloudDescriptor.mModel.mUUID);
        // Without a local copy the download view is shown; otherwise the library view opens only
        // after any needed password prompt.
        if (localLibrary == null){
            openMainContent("/views/download_library.fxml", (content) -> ((DownloadLibraryController)content).setCloudDescriptor(cloudDescriptor));
        }else {
            // A cancelled password prompt stops here, so neither the view nor the status source
            // changes.
            if (!checkEncryptedLibraryPass(localLibrary)) return;
            openMainContent("/views/library.fxml", (content) -> ((LibraryController)content).init(localLibrary, selectEntryUUID.getAndSet(null)));
        }
        System.gc();
        setCurrentStatusSource(cloudDescriptor.mModel.mUUID);
    }

    private boolean checkEncryptedLibraryPass(LocalLibrary localLibrary) {
        // Prompts only for an encrypted library whose stored key does not accept the current
        // password.
        if (localLibrary.isEncrypted() && !localLibrary.getLibKey().isRightCurrentPass()) {
            EnterLibraryPassDialog dialog = new EnterLibraryPassDialog(localLibrary.getLibKey().getPassHash());
            Optional<String> result = dialog.showAndWait();
            if (result.isPresent() == false) {
                clearContent();
                return false;
            } else {
                //update lib key
                localLibrary.setLibKey(LibraryKeyItem.create(localLibrary.getLibKey().getLibraryKeyDecrypted(result.get())));
                localLibrary.persist();
            }
        }
        return true;
    }

    public void showEntry(Entry entry){
        // The UUID is picked up by openLibrary when the selection change opens the library; if
        // that library is already selected, no change fires and the UUID waits for the next
        // openLibrary.
        selectEntryUUID.set(entry.getUUID());
        librariesTree.getSelectionModel().select(librariesTreeItems.get(entry.getLibUUID()));
    }

    public void showLibrary(String libUUID){
        librariesTree.getSelectionModel().select(librariesTreeItems.get(libUUID));
    }

    /**
     * Loads the FXML view into libraryContainer and makes its controller the current content.
     * Steps run in this order: unsubscribe the old controller, load with the string bundle, hand
     * over this controller, run initFunction, customize the menus, then subscribe, so the new
     * controller gets bus events only once initialized. A load failure is rethrown as
     * RuntimeException.
     */
    private Object openMainContent(String resource, Consumer<Object> initFunction){
        if (contentController != null){
            MementoApp.app.getEventBus().unsubscribe(contentController);
        }

        FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
        loader.setResources(UIUtils.getStringResourceBundle());
        try {
            libraryContainer.getChildren().setAll((Node) loader.load());
        } catch (IOException e) {
            throw new RuntimeException("Can't load fxml " + resource, e);
        }
        contentController = loader.getController();
        if (contentController instanceof IMainControllerChildren) ((IMainControllerChildren)contentController).setMainController(this);
        if (initFunction != null) initFunction.accept(contentController);
        customizeMainMenu(contentController);
        MementoApp.app.getEventBus().subscribe(contentController);
        return contentController;
    }


    public void clearContent(){
        if (contentController != null){
            MementoApp.app.getEventBus().unsubscribe(contentController);
        }

        libraryContainer.getChildren().clear();
        contentController = null;
        // With null, the menus keep only the Find item.
        customizeMainMenu(contentController);
    }

    public void customizeMainMenu(Object controller){

        // Both menus are cleared so no items of the previous view remain.
        mainMenuEdit.getItems().clear();
        mainMenuData.getItems().clear();
        if (controller != null && controller instanceof IMainMenuCustomizer){
            ((IMainMenuCustomizer)controller).customizeMainMenu(mainMenuEdit, mainMenuData);
        }

        // The separator divides the view's own items from Find and is skipped when the view added
        // none.
        if (mainMenuEdit.getItems().size() > 0){
            mainMenuEdit.getItems().add(new SeparatorMenuItem());
        }

        // Find is always present, with Ctrl+F; it flags a search within the current library and
        // then selects the Search node, whose listener calls openSearch.
        mainMenuEdit.getItems().add(UIUtils.createMenuItem("find", new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN), event -> {
            searchByLibrary.set(true);
            librariesTree.getSelectionModel().select(searchTreeItem);
        }));
    }

    private void openSearch() {
        // The library UUID is read before openMainContent replaces contentController. The flag is
        // reset on every call, so selecting Search with the mouse searches all libraries; Find
        // from a non-library view also does.
        String searchLibraryFilterUUID = searchByLibrary.getAndSet(false) && (contentController instanceof LibraryController)? ((LibraryController) contentController).getLibrary().getUuid() : null;
        SearchController controller = (SearchController) openMainContent("/views/search.fxml", null);
        if (searchLibraryFilterUUID != null) controller.setFilterLibrary(searchLibraryFilterUUID);
        setCurrentStatusSource("search");
    }

    public void initialize(URL location, ResourceBundle resources) {
        initLanguageMenuItem();

        // A hidden console then takes no layout space.
        console.managedProperty().bind(console.visibleProperty());
        MementoApp.app.getEventBus().subscribe(this);
        updateLibraryListService.setOnSucceeded(event -> onUpdateLibrariesList(event));
        // The Data menu is shown only while the current view has added items to it.
        mainMenuData.visibleProperty().bind(Bindings.isNotEmpty(mainMenuData.getItems()));
        pricingMenuItem.disableProperty().bind(masterUser.isNotEmpty());
        // Puts the Find item into the Edit menu before any view is loaded.
        customizeMainMenu(null);
    }


    private void initLanguageMenuItem() {
        ToggleGroup toggleGroup = new ToggleGroup();
        Locale currentLang = LanguageManager.GET.getLangLocale();
        // Each language becomes a radio item labelled in the current language, e.g. with German
        // current the French item reads "Französisch"; the toggle group keeps one selected, the
        // one whose language code matches.
        languageMenuItem.getItems().addAll(Arrays.stream(LanguageManager.GET.getLanguages()).map(locale -> {
            RadioMenuItem item = new RadioMenuItem(locale.getDisplayLanguage(currentLang));
            item.setToggleGroup(toggleGroup);
            item.setSelected(currentLang.getLanguage().equals(locale.getLanguage()));
            item.setOnAction(event -> onChangeLanguage(locale));

            return item;
        }).collect(Collectors.toList()));
    }

    private void onChangeLanguage(Locale locale) {
        LanguageManager.GET.selectLang(locale);
        MementoApp.app.gaEventHit("config", "lang", locale.getLanguage());
        // After selecting the language, the app goes back to the login view.
        MementoApp.app.gotoLogin();
    }

    private void onUpdateLibrariesList(WorkerStateEvent workerStateEvent) {
        // The result is read from the service, which has just succeeded.
        cloudLibs = ((MementoGetMyLibrariesCommand3.GetMyLibrariesResult) updateLibraryListService.getValue()).getLibraries();
        sortLibs();
        // The selection is captured before the My and Shared groups are cleared, because clearing
        // removes the selected node; it is restored by UUID from the rebuilt map. A library no
        // longer in the list gives null, leaving nothing selected.
        LibraryDescriptor3 selectedLibrary = getSelectedLibrary();
        myLibrariesRoot.getChildren().clear();
        sharedLibrariesRoot.getChildren().clear();
        // Public libraries are left in their group; only My and Shared are rebuilt.
        setStorageSpace(((MementoGetMyLibrariesCommand3.GetMyLibrariesResult) updateLibraryListService.getValue()).getUserStorage());
        buildLibrariesTreeContent();
        if (selectedLibrary != null){
            librariesTree.getSelectionModel().select(librariesTreeItems.get(selectedLibrary.mModel.mUUID));
        }

        // An open upgrade view is updated with the new plan.
        if (contentController instanceof UpgradeStorageController){
            ((UpgradeStorageController)contentController).setCurrentPlan(storage);
        }
    }

    private void sortLibs() {
        Collections.sort(cloudLibs, getLibraryDescriptorComparator());
    }

    private Comparator<LibraryDescriptor3> getLibraryDescriptorComparator() {
        return (first, second) -> TextUtils.compareWithCollator(first.mModel.mTitle, second.mModel.mTitle);
    }

    /**
     * Reopening goes through openLibrary again, so the password check and view load repeat; group
     * selections are ignored.
     */
    public void reopenLibrary(){
        LibraryDescriptor3 library = getSelectedLibrary();
        if (library != null){
            openLibrary(library);
        }
    }

    /**
     * Binds the status text, progress, icon and More link to the description for sourceKey, which
     * is a library UUID or a view name such as welcome, search, catalog or upgrade. Binding again
     * replaces the previous bindings, and the More handler shows the console built by the
     * description's builder at the time of the click.
     */
    public void setCurrentStatusSource(String sourceKey){
        StatusDescription statusDescription = getStatusDescription(sourceKey);

        statusText.textProperty().bind(statusDescription.text);
        statusProgress.visibleProperty().bind(statusDescription.progress);
        statusIcon.imageProperty().bind(statusDescription.iconImage);
        statusIcon.visibleProperty().bind(statusDescription.iconImage.isNotNull());
        statusMore.visibleProperty().bind(statusDescription.consoleBuilder.isNotNull());
        statusMore.setOnAction(event -> {
            consoleList.getItems().clear();
            statusDescription.consoleBuilder.get().customizeConsoleList(consoleList);
            consoleTitle.setText(statusDescription.consoleBuilder.get().getConsoleTitle());
            console.setVisible(true);
        });
    }

    /**
     * Creates the description on first use; synchronized so concurrent callers for the same key
     * share one instance.
     */
    private synchronized StatusDescription getStatusDescription(String sourceKey) {
        StatusDescription status = statusMap.get(sourceKey);
        if (status == null){
            status = new StatusDescription();
            statusMap.put(sourceKey, status);
        }
        return status;
    }

    @Handler
    public void onFullStorageEvent(FullStorageEvent event) {
        // The maximum is formatted for display, e.g. 1073741824 bytes becomes 1 GB.
        new CloudLimitDialog("limit.storage.title", String.format(CommonStrings.getString("limit.storage.text"), FileUtils.byteCountToDisplaySize(storage.getMax()))).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    public Consumer<ButtonType> ifPresentOpenUpgrade() {
        return buttonType -> {
            // Only a button with APPLY data opens the upgrade view; any other button closes the
            // dialog with no action.
            if (buttonType.getButtonData() == ButtonBar.ButtonData.APPLY) {
                openUpgrade();
            }
        };
    }

    @Handler
    public void onLibraryOperationEvent(LibraryOperationEvent event){
        // The description's properties are bound to status bar controls, so they are changed on
        // the JavaFX application thread. Events for a library not on display are kept in its
        // description and show once that library is selected.
        Platform.runLater(()->{

            getStatusDescription(event.getLibUUID()).set(event);
        });
    }

    @Handler
    public void onUpdateStorageEvent(UpdateStorageEvent event) {
        setStorageSpace(event.getStorage());
    }

    @Handler
    public void onChangeLibraryEvent(ChangeLibraryEvent event){
        //new library
        if (event.isNewLibrary()){
            // A new library is not yet in the tree, so the selection is cleared and the list
            // reloaded from the server.
            librariesTree.getSelectionModel().select(null);
            refresh(null);
            return;
        }

        //update local library
        if (event.isLocally() && contentController instanceof LibraryController){
            ((LibraryController) contentController).refreshLocally(event.getLibrary());
        }

        //update tree view if needed
        LocalLibrary library = event.getLibrary();
        // Libraries not in the tree, e.g. not listed yet, need no tree update.
        TreeItem<LibraryTreeItem> treeItem = librariesTreeItems.get(library.getUuid());
        if (treeItem!=null){
            // A new value object is set so the node's label picks up the updated descriptor, and
            // the icon is reloaded for changes such as a new library icon.
            treeItem.setValue(new LibraryTreeItem(library.updateDescriptor(treeItem.getValue().cloudDescriptor)));
            treeItem.setGraphic(new ImageView(LibraryIconLoader.GET.loadLibraryIcon(library, 16)));
        }
    }

    public void setStorageSpace(UserStorageModel3 storage) {
        // Lite mode is on only for the lite desktop version and never for corporate accounts.
        MementoApp.app.setLite("lite".equals(storage.getDesktopVersion()) && !MementoAPI.GET.isCorporate());
        this.storage = storage;
        // The percentage is computed in long arithmetic, multiplying before dividing, then
        // truncated: used 1500 and max 4000 give 150000 / 4000 = 37%.
        storageSpaceLabel.setText(String.format(CommonStrings.getString("cloud_storage_space"),
                FileUtils.byteCountToDisplaySize(storage.getUsed()),
                String.valueOf((int) (storage.getUsed() * 100l / storage.getMax())) + "%",
                FileUtils.byteCountToDisplaySize(storage.getMax())));
    }

    public boolean isFree() {
        // Requires storage to be set; corporate accounts never count as free whatever their plan.
        return storage.getPlan().equals("FREE") && !MementoAPI.GET.isCorporate();
    }

    /**
     * Observable status of one source, to which setCurrentStatusSource binds the status bar; set
     * copies all four values from an event, so a value absent from the event is cleared.
     */
    public static class StatusDescription{
        public StringProperty text = new SimpleStringProperty();
        public BooleanProperty progress = new SimpleBooleanProperty();
        public SimpleObjectProperty<Image> iconImage = new SimpleObjectProperty<>();
        public SimpleObjectProperty<IConsoleBuilder> consoleBuilder = new SimpleObjectProperty<>();

        public void set(LibraryOperationEvent event) {
            text.set(event.getText());
            progress.set(event.isProgress());
            iconImage.set(event.getIcon());
            consoleBuilder.set(event.getConsoleBuilder());
        }

    }

    /**
     * Supplies the content and title of the console that the status bar's More link opens.
     */
    public interface IConsoleBuilder{
        void customizeConsoleList(ListView listView);
        String getConsoleTitle();
    }

    /**
     * Content controllers implementing this get the main controller from openMainContent before
     * their init callback runs.
     */
    public interface IMainControllerChildren {
        void setMainController(MainController controller);
    }
}
