/*
 * Builds the welcome screen from the local database and the main controller. `init` lists up to
 * five of the most recently opened active libraries and every active favorite, each loaded from
 * the same library-item view. It then fills in the user greeting, plan label, storage usage and AI
 * credit count. `init` calls `mainController.getStorage()`, so `setMainController` must run before
 * `init`. The remaining handlers either forward clicks to `MainController` (new library, upgrade,
 * search) or open help pages through `URIUtils`.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.Popover;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;

/**
 * `MainController` hands itself to this child through `setMainController`; every forwarding
 * handler below depends on that reference.
 */
public class WelcomeController implements MainController.IMainControllerChildren {

    public HBox fromAndroidHowTo;
    public Hyperlink fromAndroidHowToLink;

    public VBox recentContentLayout;
    public VBox favoritesContentLayout;

    public HBox newLibraryBox;

    public VBox helpBox;

    public Label welcome_user_label;
    public Label welcome_user_plan;

    public ProgressBar storage_progress_bar;
    public Label storage_size;

    public CustomTextField searchTextField;

    public Label ai_credits;

    /**
     * Null until `setMainController` runs, so `init` and all forwarding handlers need it set
     * first.
     */
    private MainController mainController;

    /**
     * When `haveLibraries` is false, both library lists are skipped and their layouts are left
     * untouched. The profile, plan, storage and credit parts always run.
     */
    public void init(boolean haveLibraries) {
        if (haveLibraries) {
            // Access times are sorted newest first by comparing `o2` to `o1`, so times 300, 100,
            // 200 become 300, 200, 100. Entries whose library no longer exists or isn't active are
            // dropped before the limit, so each of the up to five rows has a library record.
            Database.DB.librariesAccessTime().entrySet().stream()
                    .sorted((o1, o2) -> Long.compare(o2.getValue(), o1.getValue()))
                    .filter(e -> Database.DB.libraries().containsKey(e.getKey()))
                    .filter(e -> MementoApp.isActiveLibrary(e.getKey()))
                    .limit(5)
                    .forEach(e -> addRecent(e.getKey()));

            // Favorites keep their stored order. Inactive ids are skipped, and ids without a
            // library record are removed by the null filter after the lookup.
            Database.DB.favoritesLibraries().stream()
                    .filter(MementoApp::isActiveLibrary)
                    .map(id -> Database.DB.libraries().get(id))
                    .filter(Objects::nonNull)
                    .forEach(l -> {
                        addFavorite(l);
                    });
        }

        // A missing profile falls back to the "Unknown" display name.
        var user = Database.DB.getUserProfile(MementoAPI.GET.getUserName());
        welcome_user_label.setText(String.format(CommonStrings.getString("welcome.user.label"), user != null ? user.getDisplayName() : "Unknown"));
        var storage = mainController.getStorage();
        welcome_user_plan.setText(String.format(CommonStrings.getString("upgrade.current_plan"), CommonStrings.getString("cloud.plan." + storage.getPlan())));
        // Team plans (`TEAMX` or `TEAMX_ANNUAL`) with more than one user get the user count
        // appended to the plan label, e.g. a space and "4".
        if (storage.getSlaveUsers() > 1
                && ("TEAMX".equals(storage.getPlan()) || "TEAMX_ANNUAL".equals(storage.getPlan()))) {
            welcome_user_plan.setText(welcome_user_plan.getText() + " " + storage.getSlaveUsers());
        }

        // The percentage is integer-truncated: 250 used of 1000 gives 25, and 999 of 1000 gives
        // 99.
        long storageUsePercent = storage.getUsed() * 100 / storage.getMax();
        storage_size.setText(String.format(CommonStrings.getString("cloud_storage_space"),
                FileUtils.byteCountToDisplaySize(storage.getUsed()),
                (int) storageUsePercent + "%",
                FileUtils.byteCountToDisplaySize(storage.getMax())));
        // A percentage of 25 becomes progress 0.25; 0 percent hides the bar through the binding
        // below.
        storage_progress_bar.setProgress((float)storageUsePercent / 100.0f);
        // show the progress bar only when some storage is used
        storage_progress_bar.visibleProperty().bind(storage_progress_bar.progressProperty().greaterThan(0));
        // Binding managed to visible also takes the hidden bar out of layout, so it leaves no
        // empty gap.
        storage_progress_bar.managedProperty().bind(storage_progress_bar.visibleProperty());

        ai_credits.setText(String.format(CommonStrings.getString("ai_credits"), MementoApp.app.getAiCredits()));
    }

    /**
     * Each call loads a fresh copy of the item view, so every row gets its own controller
     * instance.
     */
    private void addFavorite(LocalLibrary library) {
        FXMLLoaderHelper<RecentLibraryItemController> loader = new FXMLLoaderHelper<>("/views/recent_library_item.fxml");
        loader.getController().init(library, mainController);
        favoritesContentLayout.getChildren().add(loader.getLayout());
    }

    /**
     * Relies on the caller having already checked that the id exists in `libraries()`, since the
     * lookup result goes straight into the item controller.
     */
    private void addRecent(String libUUID) {
        FXMLLoaderHelper<RecentLibraryItemController> loader = new FXMLLoaderHelper<>("/views/recent_library_item.fxml");
        loader.getController().init(Database.DB.libraries().get(libUUID), mainController);
        recentContentLayout.getChildren().add(loader.getLayout());
    }

    public void onCreateNewLibrary(ActionEvent actionEvent) {
        mainController.onNewLibrary(actionEvent);
    }

    /**
     * Shows a popover holding a static instruction image, anchored to the how-to link.
     */
    public void onHowUploadToCloud(ActionEvent actionEvent) {
        ImageView image = new ImageView("/images/ui/how_upload_to_cloud.png");

        Popover popOver = new Popover(image);
        popOver.show(fromAndroidHowToLink);
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    public void onHelpGettingStarted(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.appvendor.example/?ht_kb_category=getting-started");
    }

    public void onHelpWorkLibraries(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.appvendor.example/?ht_kb_category=working-with-libraries");
    }

    public void onHelpWorkData(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.appvendor.example/?ht_kb_category=working-with-data");
    }

    public void onHelpReports(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.appvendor.example/?ht_kb_category=reports");
    }

    public void onHelpTeamwork(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.appvendor.example/?ht_kb_category=teamwork");
    }

    public void onHelpWiki(ActionEvent actionEvent) {
        URIUtils.openURI("http://wiki.appvendor.example");
    }

    public void onHelpForum(ActionEvent actionEvent) {
        URIUtils.openURI("https://groups.google.com/forum/#!forum/appvendor");
    }

    public void onClickNewBlankLibrary(ActionEvent actionEvent) {
        mainController.onNewLibrary(actionEvent);
    }

    public void onClickNewTemplatesLibrary(ActionEvent actionEvent) {
        mainController.onNewLibraryTemplates(actionEvent);
    }

    public void onClickNewAILibrary(ActionEvent actionEvent) {
        mainController.onNewLibraryAI(actionEvent);
    }

    public void onSearchEntries(ActionEvent actionEvent) {
        mainController.openSearch(searchTextField.getText());
    }

    public void onHelpFAQ(ActionEvent actionEvent) {
        URIUtils.openURI("https://appvendor.example/faq.html");
    }
}
