/*
 * Shows JavaScript libraries grouped by repository in a check-box tree and collects the ids of the
 * checked ones. init gathers repositories from the GitHub links among the libraries already chosen
 * and from the comma-separated "scripts_repositories" option. It loads them in the background and
 * fills the tree when loading succeeds. A popover adds a GitHub repository by URL, and the delete
 * button removes a GitHub repository. Both changes are written back to that option and committed.
 * init must run first, because it creates the tree root, the popup and the service handlers.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.script.repos.AddGitHubRepositoryService;
import com.ixvara.mementofx.script.repos.LoadRepositoriesService;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PopOver;

public class SelectJSLibrariesController extends HBox{
    public TreeView<ITitledObject> libTree;
    public ProgressIndicator progress;
    public Button addRepoButton;
    public Button deleteRepoButton;
    private LoadRepositoriesService loadRepoContentService = new LoadRepositoriesService();
    private AddGitHubRepositoryService addRepoService = new AddGitHubRepositoryService();
    /**
     * Ids passed to init. They are read only when tree items are built, to decide which start
     * checked.
     */
    private ObservableList<String> selected;
    private PopOver addRepoPopup;

    public void init(List<String> libraries) {
        selected = FXCollections.observableArrayList(libraries);
        // The spinner follows only the repository load, not adding a repository.
        progress.visibleProperty().bind(loadRepoContentService.runningProperty());
        libTree.setRoot(new TreeItem());
        libTree.setCellFactory(treeView -> {
            return new JSLibrariesTreeCell();
        });

        Set<String> repositories = getGitHubRepositories(libraries);
        //add saved repositories
        repositories.addAll(getSavedRepositories());
        loadRepoContentService.setRepositoriesPaths(repositories);
        loadRepoContentService.start();
        loadRepoContentService.setOnSucceeded(event -> onLoadRepositories(event));

        //add repositories
        addRepoService.setOnSucceeded(event -> onAddRepoSucceeded(event));
        FXMLLoaderHelper<AddGitHubRepositoryController> loader = new FXMLLoaderHelper<>("/views/add_github_repository.fxml");
        // The popup's controller hands back the entered URL. Using restart lets the same service
        // add repository after repository.
        loader.getController().init(url -> {
            addRepoService.setUrl(url);
            addRepoService.restart();
        }, addRepoService);
        addRepoPopup = new PopOver(loader.getLayout());
        // Clears any earlier error message each time the popup opens.
        addRepoPopup.setOnShowing(event -> loader.getController().setError(""));
        addRepoPopup.setTitle(CommonStrings.getString("script.js_libraries.repo.add"));
        addRepoPopup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);


        // Delete is enabled only while a GitHub repository item is selected; local folders and
        // library items keep it disabled.
        deleteRepoButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem item = libTree.getSelectionModel().getSelectedItem();
            return item != null && item.getValue() instanceof LoadRepositoriesService.Repository
                                  && ((LoadRepositoriesService.Repository)item.getValue()).isGithub();
        }, libTree.getSelectionModel().getSelectedItems()).not());
    }

    private Set<String> getSavedRepositories() {
        // A missing or empty option gives an empty set, which callers may add to.
        String repositories = Database.DB.mainOptionsString().get("scripts_repositories");
        if (StringUtils.isEmpty(repositories)) return new HashSet<>();
        return Arrays.stream(repositories.split(",")).collect(Collectors.toSet());
    }

    private Set<String> getGitHubRepositories(List<String> libraries) {
        return libraries.stream().filter(l -> l.startsWith("https:"))
                .map(this::getGitHubRepositoryPathFromLink).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Reduces a link to a repository path. For a link whose path is "/o/r/a/b/c.js", the segments
     * are [o, r, a, b, c.js]. The third segment and the last are dropped, leaving "b", so the
     * result is the GitHub base with "/o/r/b". With three or fewer segments, no directory is
     * added.
     */
    private String getGitHubRepositoryPathFromLink(String link) {
        try {
            URI uri = new URI(link);
            String[] pathSegments = uri.getPath().substring(1).split(Pattern.quote("/"));
            String owner = pathSegments[0];
            String repo = pathSegments[1];
            String dir = (pathSegments.length > 3) ?
                    CommonUtils.join("/", Arrays.asList(Arrays.copyOfRange(pathSegments, 3, pathSegments.length - 1))) : "";
            return "https://github.com/" + owner + "/" + repo + (dir.length() > 0 ? "/" + dir : "");
        } catch (Exception e) {
            e.printStackTrace();
            // A link that fails to parse, or has fewer than two path segments, gives null, which
            // getGitHubRepositories filters out.
            return null;
        }
    }

    private void onLoadRepositories(WorkerStateEvent event) {
        Map<LoadRepositoriesService.Repository,
                java.util.List<LoadRepositoriesService.JavaScriptLibrary>> repositories = loadRepoContentService.getValue();
        libTree.getRoot().getChildren().clear();
        repositories.entrySet().forEach(e -> {
            TreeItem repoTreeItem = addRepoTreeItem(e.getKey(), e.getValue());
            // Local repositories are always expanded. GitHub repositories are expanded only if at
            // least one of their libraries is checked.
            repoTreeItem.setExpanded(!(e.getKey().isGithub()
                    && repoTreeItem.getChildren().stream().filter(t -> ((CheckBoxTreeItem)t).isSelected()).count() == 0));
        });
    }

    private TreeItem addRepoTreeItem(LoadRepositoriesService.Repository repo, java.util.List<LoadRepositoriesService.JavaScriptLibrary> libs) {
        TreeItem repoTreeItem = new TreeItem(repo, new ImageView("/images/toolbar/Folder-16.png"));
        libTree.getRoot().getChildren().add(repoTreeItem);
        libs.forEach(l -> {
            // A library starts checked when its id was in the list passed to init.
            CheckBoxTreeItem libTreeItem = new CheckBoxTreeItem(l, null, selected.contains(l.getId()));
            repoTreeItem.getChildren().add(libTreeItem);
        });
        return repoTreeItem;
    }

    /**
     * Walks two levels, root to repository to library, and collects the ids of the checked library
     * items only.
     */
    public List<String> getSelectedLibraries() {
        List<String> result = new ArrayList<>();
        for (Object repoItem : libTree.getRoot().getChildren()) {
            for (Object obj : ((TreeItem<LoadRepositoriesService.JavaScriptLibrary>) repoItem).getChildren()) {
                CheckBoxTreeItem<LoadRepositoriesService.JavaScriptLibrary> libItem = (CheckBoxTreeItem<LoadRepositoriesService.JavaScriptLibrary>) obj;
                if (libItem.isSelected()) {
                    result.add(libItem.getValue().getId());
                }
            }
        }
        return result;
    }

    public void onAddRepo(ActionEvent actionEvent) {
        addRepoPopup.show(addRepoButton);
    }

    private void onAddRepoSucceeded(WorkerStateEvent event) {
        addRepoPopup.hide();
        // The service value pairs the new repository with its libraries.
        TreeItem treeItem = addRepoTreeItem(addRepoService.getValue().getKey(), addRepoService.getValue().getValue());
        treeItem.setExpanded(true); //always is GitHub

        // Reads the saved option again and adds the path, so a path already stored is not
        // duplicated.
        Set<String> repos = getSavedRepositories();
        repos.add(addRepoService.getValue().getKey().getPath());
        saveRepositories(repos);
    }

    public void onDeleteButton(ActionEvent actionEvent) {
        // The selection is a GitHub repository, because the button is enabled only for one.
        TreeItem<ITitledObject> repoTreeItem = libTree.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("delete"));
        alert.setContentText(String.format(CommonStrings.getString("repository.delete_confirmation"), repoTreeItem.getValue().getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            repoTreeItem.getParent().getChildren().remove(repoTreeItem);
            // Clearing the selection disables the delete button again.
            libTree.getSelectionModel().select(null);

            Set<String> repos = getSavedRepositories();
            repos.remove(((LoadRepositoriesService.Repository) repoTreeItem.getValue()).getPath());
            saveRepositories(repos);
        }
    }

    private void saveRepositories(Set<String> repos) {
        Database.DB.mainOptionsString().put("scripts_repositories", CommonUtils.join(",", repos));
        // Commits at once so the change is stored without waiting for another save.
        Database.DB.commit();
    }

    private static class JSLibrariesTreeCell extends CheckBoxTreeCell<ITitledObject> {

        public JSLibrariesTreeCell() {
            // The text shown is the title of the item's value.
            setConverter(TextUtils.creteStringConverter(o -> o.getValue().getTitle()));
        }

        @Override
        public void updateItem(ITitledObject item, boolean empty) {
            super.updateItem(item, empty);
            // Repositories get a GitHub or folder icon; library items keep only the check box.
            if (item != null && item instanceof LoadRepositoriesService.Repository) {
                setGraphic(new ImageView(((LoadRepositoriesService.Repository) item).isGithub()?
                        "/images/toolbar/GitHub-16.png" : "/images/toolbar/Folder-16.png"));
            }
        }
    }
}
