/*
 * Shows a catalog of library templates by category, lets the user sort them, and lets them
 * download one into a new local library, delete it, or toggle its featured flag. Choosing a
 * category restarts LoadTemplatesService, whose result fills templatesListSource; a SortedList
 * view of that list, driven by the comparator property, feeds the ListView. A download stores the
 * selected item in downloadItem and restarts GetTemplateService, and onGetTemplate then turns the
 * returned JSON into a LocalLibrary with field templates and opens it in the library editor.
 * setMainController must be called before onDownload runs, since that method asks the main
 * controller about library limits.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.templcat.GetTemplateResult;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.DeleteLibraryTemplateService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;

/**
 * The public control fields are dereferenced directly in initialize, so they must all be set
 * before it runs.
 */
public class CatalogController extends BorderPane implements Initializable, MainController.IMainControllerChildren, IMainMenuCustomizer {
    public ListView<ListTemplatesResult.TemplatesListItem> templatesList;
    public ToolBar toolbar;
    public TreeView categoryTreeView;
    public ProgressIndicator progress;
    public Label templateDescription;
    public Button downloadButton;

    public MenuButton sortButton;
    public RadioMenuItem sortByTime;
    public RadioMenuItem sortByDownloads;
    public RadioMenuItem sortByName;
    public Button deleteButton;

    private LoadTemplatesService loadTemplatesService = new LoadTemplatesService();
    private GetTemplateService getTemplateService = new GetTemplateService();
    /**
     * Saved when a download is requested and read back in onGetTemplate, so the result is paired
     * with the item chosen then, even if the selection changes while the request runs.
     */
    private ListTemplatesResult.TemplatesListItem downloadItem;
    private MainController mainController;
    /**
     * Read once from the API in initialize; it controls whether delete is shown outside the "my"
     * category and whether the feature menu item is shown.
     */
    private SimpleBooleanProperty moderator = new SimpleBooleanProperty(false);
    /**
     * Bound in initialize to the sort menu items; the sorted view of the list follows it.
     */
    private ObjectProperty<Comparator<ListTemplatesResult.TemplatesListItem>> comparator = new SimpleObjectProperty<>();

    /**
     * Unsorted backing list; the ListView shows a sorted wrapper of it, so removals and
     * replacements are made here.
     */
    private ObservableList<ListTemplatesResult.TemplatesListItem> templatesListSource = FXCollections.observableArrayList();

    /**
     * Newest first: multiplying the ascending compareTo result by -1 reverses the order.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byTimeComparator = (o1, o2) -> o1.getCreateTime().compareTo(o2.getCreateTime()) * -1;
    /**
     * Most used first: with used counts 10 and 3, comparing them gives 3 - 10 = -7, so the item
     * used 10 times sorts ahead.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byDownloadComparator = (o1, o2) -> (int) (o2.getUsed() - o1.getUsed());
    /**
     * Titles are ordered with a collator rather than by raw character codes.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byTitleComparator = (o1, o2) -> TextUtils.compareWithCollator(o1.getTitle(), o2.getTitle());


    public void initialize(URL location, ResourceBundle resources) {
        // The root value is a plain String, so the selection listener below ignores it and only
        // CategoryItem children trigger loads.
        categoryTreeView.setRoot(new TreeItem(CommonStrings.getString("categories")));
        categoryTreeView.getRoot().setGraphic(new ImageView("/images/toolbar/catalog.png"));
        categoryTreeView.getRoot().setExpanded(true);
        categoryTreeView.getRoot().getChildren().addAll(Arrays.asList(new CategoryItem("my"),
                new CategoryItem("features"),
                new CategoryItem("popular"),
                new CategoryItem("latest")).stream().map(v -> new TreeItem(v)).collect(Collectors.toList()));

        // Adds fifteen numeric categories "0" to "14"; each label comes from the string key
        // "catalog.cat." plus the number.
        categoryTreeView.getRoot().getChildren().addAll(IntStream.range(0, 15)
                .boxed()
                .map(value -> new TreeItem(new CategoryItem(String.valueOf(value))))
                .collect(Collectors.toList()));

        // On each category pick the cell factory is replaced, with the favourite marker hidden
        // only in "features", and the service is restarted, which cancels any load still running
        // for the previous category.
        categoryTreeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            TreeItem item = (TreeItem) newValue;
            if (item != null && item.getValue() instanceof CategoryItem){
                String category = ((CategoryItem) item.getValue()).cat;
                templatesList.setCellFactory(param -> new TemplateListCell(!category.equals("features")));
                loadTemplatesService.setCategory(category).restart();
            }
        });
        // With the root shown at index 0, index 2 is "features"; because the listener is already
        // registered, this selection also starts the first load.
        categoryTreeView.getSelectionModel().select(2);

        // The spinner is visible only while a load runs, and the list is hidden for exactly that
        // time.
        progress.visibleProperty().bind(loadTemplatesService.runningProperty());
        moderator.set(MementoAPI.GET.isCatalogModerator());
        
        templatesList.visibleProperty().bind(loadTemplatesService.runningProperty().not());
        templatesList.setCellFactory(param -> new TemplateListCell(false));

        loadTemplatesService.setOnSucceeded(this::onLoadTemplates);
        // A failed load empties the list instead of leaving the previous category's results on
        // screen.
        loadTemplatesService.setOnFailed(event -> templatesListSource.clear());
        getTemplateService.setOnSucceeded(this::onGetTemplate);

        // Description follows the selected template and becomes null when nothing is selected.
        templateDescription.textProperty().bind(Bindings.createObjectBinding(()->
                        (templatesList.getSelectionModel().getSelectedItem() != null) ? templatesList.getSelectionModel().getSelectedItem().getDescription() : null,
                templatesList.getSelectionModel().selectedItemProperty()));

        downloadButton.disableProperty().bind(templatesList.getSelectionModel().selectedItemProperty().isNull());


        // Time wins if selected, then downloads; title is the fallback when neither is selected.
        // The category selection is a dependency, so the comparator is recomputed on each category
        // change.
        comparator.bind(Bindings.createObjectBinding(() -> {
                    if (sortByTime.isSelected()){
                        return byTimeComparator;
                    } else if (sortByDownloads.isSelected()){
                        return byDownloadComparator;
                    }
                    return byTitleComparator;
                },
                sortByTime.selectedProperty(), sortByDownloads.selectedProperty(),
                sortByTime.selectedProperty(), categoryTreeView.getSelectionModel().selectedItemProperty()));

        // The sorted view re-sorts whenever the bound comparator changes, and re-sorts again when
        // the source list changes.
        SortedList<ListTemplatesResult.TemplatesListItem> templates = templatesListSource.sorted();
        templates.comparatorProperty().bind(comparator);
        templatesList.setItems(templates);

        templatesList.setOnMouseClicked(event -> {
            // A double click on a selected row acts like the download button.
            if (event.getClickCount() == 2 && templatesList.getSelectionModel().getSelectedItem() != null){
                onDownload(null);
            }
        });

        // Delete is visible in index 1, the "my" category, or everywhere for a moderator.
        deleteButton.visibleProperty().bind(Bindings.or(categoryTreeView.getSelectionModel().selectedIndexProperty().isEqualTo(1),
                moderator));

        // Disabled with no selection or while hidden; the Delete menu item shares this property,
        // so the same guard keeps the handler from running without a selected item.
        deleteButton.disableProperty().bind(Bindings.or(templatesList.getSelectionModel().selectedItemProperty().isNull(),
                deleteButton.visibleProperty().not()));
    }

    /**
     * Asks for confirmation, then removes the item from the local list at once and starts the
     * server deletion without waiting for its result.
     */
    public void onDelete(ActionEvent actionEvent) {
        ListTemplatesResult.TemplatesListItem item = templatesList.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("delete"));
        alert.setContentText(String.format(CommonStrings.getString("catalog.template.delete.confirmation"), item.getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK){
            templatesListSource.remove(item);
            new DeleteLibraryTemplateService(item.getId()).start();
        }
    }

    /**
     * The request runs on a background thread.
     */
    public void onFeature(ActionEvent actionEvent) {
        ListTemplatesResult.TemplatesListItem item = templatesList.getSelectionModel().getSelectedItem();
        // The request sends the negation of the current flag; the local flag is flipped only after
        // the call succeeds.
        Task<MementoResultBase> task = new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.setTemplateFeature(item.getId(), !item.isFeatured());
            }
        };
        task.setOnSucceeded(event -> {
            item.setFeatured(!item.isFeatured());
            int index = templatesListSource.indexOf(item);
            // Setting the same object back at its index fires a replace change, so the list
            // redraws the cell with the new featured state.
            if (index >= 0) {
                templatesListSource.set(index, item);
            }
        });
        task.setOnFailed(event -> new Alert(Alert.AlertType.ERROR, String.valueOf(task.getException())).show());
        Thread thread = new Thread(task);
        // A daemon thread does not keep the application alive if it exits while the request is
        // pending.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu){
        // Delete uses the Delete key and mirrors the button's state; Feature uses Alt+F, is shown
        // only to moderators, and is enabled only when a template is selected.
        editMenu.getItems().addAll(
                UIUtils.createMenuItem("delete", new KeyCodeCombination(KeyCode.DELETE), this::onDelete,
                        deleteButton.disableProperty(), deleteButton.visibleProperty()),
                UIUtils.createMenuItem("feature", new KeyCodeCombination(KeyCode.F, KeyCombination.ALT_DOWN), this::onFeature,
                        Bindings.or(deleteButton.disableProperty(), moderator.not()), moderator));
    }

    /**
     * cat is the key sent to the catalog API; toString supplies the localized tree label.
     */
    private static class CategoryItem{
        private String cat;

        public CategoryItem(String cat) {
            this.cat = cat;
        }

        @Override
        public String toString() {
            return CommonStrings.getString("catalog.cat." + cat);
        }
    }

    /**
     * Title and icon come from the list selection at the time the download was requested.
     */
    private void onGetTemplate(WorkerStateEvent workerStateEvent) {
        ListTemplatesResult.TemplatesListItem templateItem = downloadItem;
        // The template body is JSON with "templates" and "entry_pages" keys, mapped onto
        // TemplateContainer.
        TemplateContainer templateContainer = ModelUtils.gson.fromJson(getTemplateService.getValue().getTemplateBody(), TemplateContainer.class);

        // The new library gets a fresh UUID, the current user name and the catalog item's icon,
        // and takes its title from the catalog item.
        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), MementoAPI.GET.getUserName(), templateItem.getIcon());
        library.setTitle(templateItem.getTitle());

        // A saved page layout is used as is; otherwise a single default page lists the number of
        // every field template.
        if (StringUtils.isNotEmpty(templateContainer.pages)){
            library.getOptions().mEntryPages = templateContainer.pages;
        } else {
            EntryPages.EntryPage defPage = EntryPages.createDefaultPage(
                    templateContainer.templates.stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
            EntryPages pages = new EntryPages();
            pages.addPage(defPage);
            library.getOptions().mEntryPages = pages.toJsonString();
        }

        // Each field gets a new UUID, is linked to the new library, and gets a controller for its
        // type code, so the copy shares no ids with the catalog template.
        templateContainer.templates.stream().forEach(t -> {
            t.setUuid(MyUUIDGenerator.generate());
            t.setLibUUID(library.getUuid());
            t.setController(FieldControllerBase.getController(t.getTypeCode()));
        });
        MementoApp.app.openEditLibrary(library, templateContainer.templates);
        // Reports an analytics event once the editor has been opened.
        MementoApp.app.gaEventHit("feature", "get_library_from_catalog", null);
    }

    private void onLoadTemplates(WorkerStateEvent workerStateEvent) {
        // setAll replaces the whole contents in one change, and the sorted view updates from it.
        templatesListSource.setAll(loadTemplatesService.getValue().getTemplates());
    }

    /**
     * Every non-empty update loads a fresh cell layout from FXML; empty cells drop their graphic
     * so reused cells do not show stale content.
     */
    private static class TemplateListCell extends ListCell<ListTemplatesResult.TemplatesListItem>{
        private boolean displayFav;

        public TemplateListCell(boolean displayFav) {
            this.displayFav = displayFav;
        }

        @Override
        protected void updateItem(ListTemplatesResult.TemplatesListItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty){
                setGraphic(null);
            } else {
                FXMLLoaderHelper<TemplateListCellController> loader = new FXMLLoaderHelper<>("/views/template_list_cell.fxml");
                loader.getController().init(item, displayFav);
                setGraphic(loader.getLayout());
            }
        }
    }

    public void onDownload(ActionEvent actionEvent) {
        // A free account with 3 or more libraries sees the limit dialog instead: a count of 3 is
        // blocked, a count of 2 may download.
        if (mainController.isFree() && (mainController.getMyLibrariesCount() >= 3)){
            mainController.showLibraryLimitDialog();
        } else {
            // Must be stored before restart, because onGetTemplate reads it when the request
            // succeeds.
            downloadItem = templatesList.getSelectionModel().getSelectedItem();
            getTemplateService.setId(downloadItem.getId()).restart();
        }
    }

    /**
     * setId must be called before restart; the task reads the id when it runs on the background
     * thread.
     */
    private static class GetTemplateService extends Service<GetTemplateResult> {
        private long id;

        public GetTemplateService setId(long id) {
            this.id = id;
            return this;
        }

        @Override
        protected Task<GetTemplateResult> createTask() {
            return new Task<GetTemplateResult>() {
                @Override
                protected GetTemplateResult call() throws Exception {
                    return MementoAPI.GET.getCatalogTemplate(id);
                }
            };
        }
    }

    /**
     * The category set here is read by the task when it runs, so each restart loads the category
     * most recently set.
     */
    private static class LoadTemplatesService extends Service<ListTemplatesResult>{
        private String category;

        public LoadTemplatesService setCategory(String category) {
            this.category = category;
            return this;
        }

        @Override
        protected Task<ListTemplatesResult> createTask() {
            return new Task<ListTemplatesResult>() {
                @Override
                protected ListTemplatesResult call() throws Exception {
                    return MementoAPI.GET.listCatalogTemplates(category);
                }
            };
        }
    }

    /**
     * Gson target for a template body; templates starts as an empty list, so a body without that
     * key yields no fields, and pages stays null when "entry_pages" is absent.
     */
    public static class TemplateContainer {
        @SerializedName("templates")
        private List<FieldTemplate> templates = new ArrayList<>();

        @SerializedName("entry_pages")
        private String pages;

        public TemplateContainer() {
        }

        /**
         * Builds a container directly from field templates and a page layout string.
         */
        public TemplateContainer(List<FieldTemplate> templates, String pages) {
            this.templates = templates;
            this.pages = pages;
        }
    }
}
