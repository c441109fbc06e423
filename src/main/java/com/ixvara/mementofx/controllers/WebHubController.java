/*
 * Shows the user's web pages and sites as a tree and previews the selected one in an embedded
 * browser. setMainController() starts the fetch service, and its success handler onWebHubLoaded()
 * rebuilds the tree with a sites branch and a pages branch grouped by library. That handler also
 * refills webPages and webSites, restores the earlier selection by id and sets the remaining-quota
 * text. Selection drives the preview, the URL field and the button bindings, all computed through
 * getSelectedWebPage(). Add, edit and delete actions call dialogs or the cloud API, then reload
 * through refreshWebHubDelayed().
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.CustomTextField;

import com.google.gson.Gson;
import com.ixvara.memento.client3.MementoGetWebHubCommand3;
import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.GetWebHubService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.AddWebPageSubdomainDialog;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.LibraryWebPagesDialog;
import com.ixvara.mementofx.dialogs.WebSiteSettingsDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.IconTextMetaTreeCell;
import com.ixvara.mementofx.ui.MetaTreeItem;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.web.WebPageBodySite;
import com.ixvara.web.WebPageModel;

import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;
import javafx.util.StringConverter;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.StringUtils;

public class WebHubController implements Initializable , MainController.IMainControllerChildren {
    public TreeView      webHubTree;
    public ProgressIndicator webHubTreeProgress;
    public BorderPane borderPane;
    public WebView webView;
    public CustomTextField webPageUrl;
    public VBox webPagePreviewContainer;
    public Label webPageUnpublishedLabel;
    public Button copyPageURLButton;
    public Button refreshPageButton;
    public Button deleteButton;
    public Label limitsLabel;
    public HBox limitContainer;

    /**
     * Replaced with new items on every load. Tree building always adds to the current instance.
     */
    private TreeItem webPagesRoot;
    private GetWebHubService getWebHubService = new GetWebHubService();
    private MainController mainController;
    private TreeItem sitesRoot;
    /**
     * Hold only the pages and sites placed in the tree during the last load. Limit checks, the
     * page-name converter and deletion work from these lists, not from the raw fetch result.
     */
    private final ObservableList<WebPageModel> webPages = FXCollections.observableArrayList();
    private final ObservableList<WebPageModel> webSites = FXCollections.observableArrayList();

    /**
     * Quotas from the last fetch. They are 0 until the first load finishes, so both add checks
     * show the limit dialog before then (0 <= 0).
     */
    private int maxDomain;
    private int maxPages;


    /**
     * Value held by each page and site node. toString gives a site (type 2) its full host name, so
     * domain "shop" gives "shop.mementodb.com". Any other page gives its name.
     */
    public static class WebPageTreeItem {
        public WebPageModel page;
        public WebPageTreeItem(WebPageModel p) {
            page = p;
        }

        @Override
        public String toString() {
            if (page.getType() == 2) {
                return page.getDomain() + ".mementodb.com";
            }
            return page.name;
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        TreeItem rootItem = new TreeItem();
        webHubTree.setRoot(rootItem);
        borderPane.setVisible(false);

        rootItem.getChildren().add(webPagesRoot);

        webHubTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null)
                onSelectHubTreeItem((TreeItem) newValue);
        });

        webHubTree.setCellFactory(treeView -> new IconTextMetaTreeCell<>());
        HBox.setHgrow(webPageUrl, Priority.ALWAYS);


        // Each binding is recomputed from getSelectedWebPage() on every selection change. Status 1
        // shows the live preview and status 0 shows the unpublished label, so any other status
        // shows neither.
        webPagePreviewContainer.visibleProperty().bind(Bindings.createBooleanBinding(()-> getSelectedWebPage().isPresent(), webHubTree.getSelectionModel().selectedItemProperty()));
        webView.visibleProperty().bind(Bindings.createBooleanBinding(()-> getSelectedWebPage().map(page -> page.getStatus() == 1).orElse(false), webHubTree.getSelectionModel().selectedItemProperty()));
        webPageUnpublishedLabel.visibleProperty().bind(Bindings.createBooleanBinding(()-> getSelectedWebPage().map(page -> page.getStatus() == 0).orElse(false), webHubTree.getSelectionModel().selectedItemProperty()));
        // Refresh works only while the live preview is visible, which means a published page is
        // selected.
        refreshPageButton.disableProperty().bind(webView.visibleProperty().not());
        deleteButton.disableProperty().bind(Bindings.createBooleanBinding(()-> getSelectedWebPage().isEmpty(), webHubTree.getSelectionModel().selectedItemProperty()));

        // The quota strip is hidden and takes no layout space whenever limitsLabel is empty.
        // onWebHubLoaded empties it by setting null when quotas are large.
        limitContainer.visibleProperty().bind(limitsLabel.textProperty().isNotEmpty());
        limitContainer.managedProperty().bind(limitContainer.visibleProperty());
    }

    private void onSelectHubTreeItem(TreeItem item) {
        if (item.getValue() instanceof WebPageTreeItem wp) {
            var url = getWebPageUrl(wp.page);

            // Only published pages are loaded into the browser. For others, the view is hidden by
            // the status bindings, but the URL field still updates.
            if (wp.page.getStatus() == 1) {
                webView.getEngine().load(url);
                // The dark theme is injected only after a load succeeds, when the document exists
                // for the scripts to change.
                webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                    if (newState == Worker.State.SUCCEEDED && MementoTheme.isDark()) {
                        applyDarkTheme(webView.getEngine());
                    }
                });
            }

            webPageUrl.setText(url);
        }
    }

    /**
     * Adds a dark-mode class and a dark color scheme to the document root, exposes systemTheme as
     * "dark" to page scripts, and appends a style element that forces a dark background and light
     * text.
     */
    private void applyDarkTheme(WebEngine engine) {
        engine.executeScript("document.documentElement.classList.add('dark-mode');");
        engine.executeScript("document.documentElement.style.colorScheme = 'dark';");

        JSObject window = (JSObject) engine.executeScript("window");
        window.setMember("systemTheme", "dark");

        // Optional: Inject forced CSS if the site doesn't expect the class
        engine.executeScript("" +
                "    var style = document.createElement('style');\n" +
                "    style.innerHTML = 'html, body { background-color: #121212 !important; color: #e0e0e0; }';\n" +
                "    document.head.appendChild(style);\n" +
                "");
    }

    private String getWebPageUrl(WebPageModel page) {
        if (page.getType() == 2) {
            return "https://" + page.getDomain() + ".mementodb.com";
        }
        var desc = mainController.getLibraryDescriptorByUUID(page.getLibraryId());
        if (desc == null) {
            return null;
        }
        return StringUtils.isEmpty(page.getDomain()) ? "https://mementodb.com/s/" + desc.mModel.mShorter + "/" + URIUtils.toUrlSafe(page.getPath()) :
                "https://" + page.getDomain() + ".mementodb.com/" + URIUtils.toUrlSafe(page.getPath());
    }

    private void onWebHubLoaded(WorkerStateEvent workerStateEvent) {
        // Captured before clearing, because clearing the tree drops the selection. It is restored
        // by page id after the rebuild.
        var selected = getSelectedWebPage();
        webHubTree.getRoot().getChildren().clear();
        webPages.clear();
        webSites.clear();

        webPagesRoot = new TreeItem<>(CommonStrings.getString("web.hub.pages"), UIUtils.createIcon("/images/toolbar/icons8-web-48.png", 24));
        webPagesRoot.setExpanded(true);
        webHubTree.getRoot().getChildren().add(webPagesRoot);
        sitesRoot = new TreeItem<>(CommonStrings.getString("web.hub.sites"), UIUtils.createIcon("/images/toolbar/icons8-web-48.png", 24));
        sitesRoot.setExpanded(true);
        webHubTree.getRoot().getChildren().add(sitesRoot);
        webPagesRoot.getChildren().clear();

        Map<String, TreeItem> librariesTreeItems = new HashMap<>();
        // Counts fetched pages per library id for the library row labels. Pages without a library
        // id are filtered out first, because groupingBy rejects a null key.
        var countPagesPerLibrary = getWebHubService.getValue().pages.stream()
                .filter(p -> p.getLibraryId() != null)
                .collect(Collectors.groupingBy(WebPageModel::getLibraryId, Collectors.counting()));

        Map<String, TreeItem> pageTreeItems = new HashMap<>();

        // Sites are built first, and both builders record their nodes in pageTreeItems by page id
        // so the earlier selection can be found in either branch.
        buildSitesTree(pageTreeItems);
        buildPagesTree(librariesTreeItems, countPagesPerLibrary, pageTreeItems);

        selected.ifPresent(sel -> {
            var pageTreeItem = pageTreeItems.get(sel.getId());
            if (pageTreeItem != null) {
                webHubTree.getSelectionModel().select(pageTreeItem);
                // Expands the parent so the restored selection is visible.
                pageTreeItem.getParent().setExpanded(true);
            }
        });

        borderPane.setVisible(true);
        webHubTreeProgress.setVisible(false);

        maxDomain = getWebHubService.getValue().maxDomains;
        maxPages = getWebHubService.getValue().maxPages;

        // A domain quota of 1000 or more is treated as unlimited and hides the strip. Otherwise
        // remaining counts are clamped at zero. For example, maxDomain 3 with 1 site gives 2
        // sites, and maxPages 10 with 4 published pages gives 6 pages. Unpublished pages are not
        // counted, but every listed site is.
        if (maxDomain < 1000) {
            limitsLabel.setText(String.format(CommonStrings.getString("web.hub.remaining"),
                    TextUtils.plural("sites.count", Math.max(0, maxDomain - webSites.size())),
                    TextUtils.plural("pages.count", Math.max(0, maxPages - webPages.stream().filter(m -> m.getStatus() == 1).count()))
            ));
        } else {
            limitsLabel.setText(null);
        }
    }

    private void buildSitesTree(Map<String, TreeItem> pageTreeItems) {
        // Sites are the fetched entries of type 2, ordered by position. Entries that are not
        // published get bindDisabledColorEffect with a fixed false flag.
        for (var siteModel : getWebHubService.getValue().pages.stream().filter(p -> p.getType() == 2).sorted(Comparator.comparingInt(WebPageModel::getPosition)).toList()) {
            var siteTreeItem = new TreeItem<>(new WebPageTreeItem(siteModel));
            ImageView webPageIcon = UIUtils.createIcon("/images/toolbar/icons8-web-48.png", 24);
            siteTreeItem.setGraphic(webPageIcon);
            if (siteModel.getStatus() != 1) {
                UIUtils.bindDisabledColorEffect(webPageIcon, new SimpleBooleanProperty(false));
            }
            pageTreeItems.put(siteModel.getId(), siteTreeItem);
            sitesRoot.getChildren().add(siteTreeItem);
            webSites.add(siteModel);
        }
    }

    private void buildPagesTree(Map<String, TreeItem> librariesTreeItems, Map<String, Long> countPagesPerLibrary, Map<String, TreeItem> pageTreeItems) {
        // Non-site pages go under one node per library. computeIfAbsent creates that node the
        // first time the library's id is seen.
        for (var webPageModel : getWebHubService.getValue().pages.stream().filter(p -> p.getType() != 2).sorted(Comparator.comparingInt(WebPageModel::getPosition)).toList()) {
            var webPageTreeItem = new MetaTreeItem<>(new WebPageTreeItem(webPageModel));
            ImageView webPageIcon = WebPagesController.createWebPageIcon(webPageModel.getType());
            webPageTreeItem.setGraphic(webPageIcon);

            if (webPageModel.getStatus() != 1) {
                UIUtils.bindDisabledColorEffect(webPageIcon, new SimpleBooleanProperty(false));
            }

            // The page's domain, when set, appears as a small label on the right of its node.
            if (webPageModel.getDomain() != null) {
                Label pagesCountLabel = new Label(webPageModel.getDomain());
                pagesCountLabel.setStyle("-fx-font-size:0.9em;");
                webPageTreeItem.setRightNode(pagesCountLabel);
            }

            // When the library descriptor is not found, the function returns null, so
            // computeIfAbsent stores nothing. The page is then skipped: it is not shown, not added
            // to webPages and not counted toward limits.
            var libTreeItem = librariesTreeItems.computeIfAbsent(webPageModel.getLibraryId(), new Function<String, TreeItem>() {
                @Override
                public TreeItem apply(String libUUID) {
                    var lib = mainController.getLibraryDescriptorByUUID(libUUID);
                    if (lib != null) {
                        MetaTreeItem mTreeItem = new MetaTreeItem(new MainController.LibraryTreeItem(lib));
                        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(lib, 32));
                        imageView.setFitHeight(20);
                        imageView.setFitWidth(20);
                        mTreeItem.setGraphic(imageView);
                        // The count comes from the whole fetched list, so it includes unpublished
                        // pages.
                        final Label pagesCountLabel = new Label(TextUtils.plural("web.page.count", countPagesPerLibrary.get(lib.mModel.mUUID)));
                        pagesCountLabel.setStyle("-fx-font-size:0.9em;");
                        mTreeItem.setRightNode(pagesCountLabel);
                        webPagesRoot.getChildren().add(mTreeItem);
                        return mTreeItem;
                    }
                    return null;
                }
            });

            if (libTreeItem != null) {
                libTreeItem.getChildren().add(webPageTreeItem);
                pageTreeItems.put(webPageModel.getId(), webPageTreeItem);
                webPages.add(webPageModel);
            }
        }

        //noinspection unchecked
        webPagesRoot.getChildren().setAll((Collection<TreeItem>) webPagesRoot.getChildren().stream().sorted((o1, o2) -> {
            // Orders library nodes by title when the branch is reset below. Any pair that involves
            // a non-library node compares equal.
            if (o1 instanceof TreeItem libItem1) {
                if (libItem1.getValue() instanceof MainController.LibraryTreeItem lib1) {
                    if (o2 instanceof TreeItem libItem2) {
                        if (libItem2.getValue() instanceof MainController.LibraryTreeItem lib2) {
                            return lib1.cloudDescriptor.mModel.mTitle.compareTo(lib2.cloudDescriptor.mModel.mTitle);
                        }
                    }
                }
            }
            return 0;
        }).toList());
    }


    public void onRefreshWebPageButton(ActionEvent actionEvent) {
        webView.getEngine().reload();
    }

    /**
     * Empty when nothing is selected or when the selected node is a branch or library node.
     */
    private Optional<WebPageModel> getSelectedWebPage() {
        if (webHubTree.getSelectionModel().getSelectedItem() instanceof TreeItem treeItem) {
            if (treeItem.getValue() instanceof WebPageTreeItem webPageTree)
                return Optional.of(webPageTree.page);
        }
        return Optional.empty();
    }

    public void onOpenInBrowserButton(ActionEvent actionEvent) {
        getSelectedWebPage().ifPresent(webPageModel -> URIUtils.openURI(getWebPageUrl(webPageModel)));
    }

    public void onCopyPageURLButton(ActionEvent actionEvent) {
        getSelectedWebPage().ifPresent(webPageModel -> {
            var url = getWebPageUrl(webPageModel);
            if (url != null) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(url);
                clipboard.setContent(content);
            }
        });
    }

    public void onEditPageButton(ActionEvent actionEvent) {
        var page = getSelectedWebPage().orElse(null);
        if (page == null) return;

        // A site opens the site settings dialog, with all listed library pages available through
        // the name converter. A library page opens its library's page dialog with that page
        // preselected, and nothing happens if the library is not in the local database. Any dialog
        // result schedules a reload.
        if (page.getType() == 2) {
            new WebSiteSettingsDialog(page, webPages, getPageNameConverter())
                    .showAndWait().ifPresent(buttonType -> refreshWebHubDelayed());
        } else {
            LibraryDescriptor3 libraryDesc = mainController.getLibraryDescriptorByUUID(page.getLibraryId());
            LocalLibrary library = Database.DB.libraries().get(libraryDesc.mModel.mUUID);
            if (library == null) return;
            new LibraryWebPagesDialog(library, libraryDesc)
                    .setDefaultSelectedWebPage(page.getId())
                    .showAndWait().ifPresent(buttonType -> refreshWebHubDelayed());
        }
    }

    private void refreshWebHubDelayed() {
        // Waits 500 ms, then restarts the fetch. restart() cancels a fetch that is still running,
        // and the tree is rebuilt through onWebHubLoaded.
        PauseTransition pause = new PauseTransition(Duration.millis(500));
        pause.setOnFinished(event -> getWebHubService.restart());
        pause.play();
    }

    public List<WebPageModel> getWebPagesByLibraryId(String libraryId) {
        // Searches only the pages listed in the tree, not the whole fetch result.
        return webPages.stream().filter(page -> page.getLibraryId().equals(libraryId)).toList();
    }

    public void onDeleteButton(ActionEvent actionEvent) {
        if (webHubTree.getSelectionModel().getSelectedItem() instanceof TreeItem treeItem) {
            if (treeItem.getValue() instanceof WebPageTreeItem webPageTreeItem){
                var page = webPageTreeItem.page;
                Alert alert = UIUtils.createDeleteConfirmationDialog();
                alert.setContentText(
                        String.format(CommonStrings.getString(page.getType() == 2 ? "web.hub.site.delete_confirmation" : "page.delete_confirmation"),
                                page.getName()
                        )
                );
                if (alert.showAndWait().get() == ButtonType.OK) {
                    // Deletion means setting status 2 and sending the change. A site is sent alone
                    // and the tree reloads after success. For a library page, the library's list
                    // is taken while the page is still in webPages, so the marked page is sent
                    // together with its siblings and only then removed locally.
                    page.setStatus(2);
                    if (page.getType() == 2) {
                        webSites.remove(page);
                        CloudCommandService<MementoResultBase3> service = new CloudCommandService<>(() -> MementoAPI.GET.updateWebSite(page));
                        service.setOnSucceeded(e -> refreshWebHubDelayed());
                        service.start();
                    } else {
                        var libraryWebPages = getWebPagesByLibraryId(page.getLibraryId());
                        new CloudCommandService<>(() -> MementoAPI.GET.updateWebPages(page.getLibraryId(),
                                libraryWebPages)).start();
                        webPages.remove(page);
                    }
                    // The node is removed at once, without waiting for the server reply.
                    treeItem.getParent().getChildren().remove(treeItem);
                }
            }
        }
    }

    /**
     * type chooses the kind of new page: the form button passes 0, view passes 1 and markdown
     * passes 3. The tree reloads only when the dialog ends with OK.
     */
    private void onAddWebPage(int type) {
        if (!checkWebPagesLimit()) return;
        mainController.openSelectLibraryDialog().ifPresent(library ->
                new LibraryWebPagesDialog(library, mainController.getLibraryDescriptorByUUID(library.getUuid()))
                        .setDefaultNewWebPage(type)
                        .showAndWait().ifPresent(buttonType -> {
                            if (buttonType == ButtonType.OK) {
                               refreshWebHubDelayed();
                            }
                        }));
    }

    public void onAddFormButton(ActionEvent actionEvent) {
        onAddWebPage(0);
    }

    public void onAddViewButton(ActionEvent actionEvent) {
        onAddWebPage(1);
    }

    public void onAddMarkdownButton(ActionEvent actionEvent) {
        onAddWebPage(3);
    }

    public boolean checkWebPagesLimit() {
        // Only published pages (status 1) count. With maxPages 5 and 5 published pages, the limit
        // dialog opens and its result goes to mainController.ifPresentOpenUpgrade().
        if (maxPages <= webPages.stream().filter(p -> p.getStatus() == 1).count()) {
            new CloudLimitDialog("web.pages.limit.title",
                    String.format(CommonStrings.getString("web.hub.pages.limit.message"), maxPages), true)
                    .showAndWait().ifPresent(mainController.ifPresentOpenUpgrade());
            return false;
        }
        return true;
    }

    public void onAddSiteButton(ActionEvent actionEvent) {
        // Every listed site counts toward the domain quota, published or not.
        if (maxDomain <= webSites.size()) {
            new CloudLimitDialog("web.pages.limit.title",
                    String.format(CommonStrings.getString("web.hub.site.limit.message"), maxDomain), true)
                    .showAndWait().ifPresent(mainController.ifPresentOpenUpgrade());
            return;
        }

        WebPageBodySite bodySite = new WebPageBodySite();
        // The new site gets a random id, an empty path, auth 4 and a JSON default site body before
        // its subdomain is known.
        var site = new WebPageModel()
                .setType(2)
                .setId(UUID.randomUUID().toString())
                .setPath("")
                .setAuth(4)
                .setBody(new Gson().toJson(bodySite));

        // Cancelling the subdomain dialog stops here, before anything is sent.
        String domain = new AddWebPageSubdomainDialog().showAndWait().orElse(null);
        if (domain == null) return;
        site.setDomain(domain).setName(StringUtils.capitalize(domain)).setPath("");

        // The site is sent in the background while the settings dialog opens at once. Both the
        // send's success and the dialog's result schedule a reload.
        CloudCommandService<MementoResultBase3> addWebSiteService = new CloudCommandService<>(() -> MementoAPI.GET.updateWebSite(site));
        addWebSiteService.start();
        addWebSiteService.setOnSucceeded(e -> refreshWebHubDelayed());

        new WebSiteSettingsDialog(site, webPages, getPageNameConverter()).showAndWait().ifPresent(buttonType -> refreshWebHubDelayed());
    }

    public StringConverter<WebPageModel> getPageNameConverter() {
        // Sites show their own name, library pages show "library title - page name", and null
        // shows as empty text.
        return TextUtils.creteStringConverter(page -> page != null ? page.getType() == 2  ? page.getName() : mainController.getLibraryDescriptorByUUID(page.getLibraryId()).mModel.mTitle + " - " + page.getName() : "");
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
        // The success handler is set before the first start so that the first result builds the
        // tree. Loading begins only here, after mainController is available for library lookups.
        getWebHubService.setOnSucceeded(this::onWebHubLoaded);
        getWebHubService.start();
    }

    public void refreshWebHub() {
        // Reloads at once, cancelling any fetch in progress.
        getWebHubService.restart();
    }
}
