/*
 * Starts the desktop client as a JavaFX application. Startup sets up logging, fonts, user and
 * bundled settings, a security provider and the app-wide singletons, then shows the login scene on
 * the primary stage. Login and main views replace the primary stage's scene from FXML. Edit, view
 * and selection windows open as separate stages centred over the primary stage, and edit windows
 * are reused per entry or library UUID by scanning the open windows. The static app field, set in
 * start, backs the static helpers. User settings live in one Properties object that is persisted
 * to config.properties in the app directory.
 */
package com.ixvara.mementofx;

import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.cache.ImageDiskCache;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.CloudFilesManager;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.client.MementoServerProfile;
import com.ixvara.mementofx.controllers.EditLibraryController;
import com.ixvara.mementofx.controllers.LoginController;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.controllers.SelectEntryController;
import com.ixvara.mementofx.controllers.SelectWebPageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ExceptionDialog;
import com.ixvara.mementofx.fields.MoneyFieldController;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.resources.LibraryThumbLoader;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.stages.BulkEditEntriesStage;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.stages.EditLibraryStage;
import com.ixvara.mementofx.stages.ViewEntryStage;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.GABuilder;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.UserConfigHelper;
import com.ixvara.resources.CommonStrings;
import com.ixvara.web.WebPageModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.engio.mbassy.bus.MBassador;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MementoApp extends Application {

    private static final Logger     log = Logger.getLogger(MementoApp.class.getName());

    private Stage                   stage;

    /**
     * Set at the top of start(); openHelp and postEvent read it, so calling them before start runs
     * fails with a NullPointerException.
     */
    public static MementoApp        app;
    /**
     * Shared message bus; postEvent publishes on it with now(), which dispatches synchronously on
     * the calling thread.
     */
    private MBassador         eventBus = new MBassador<>();

    /**
     * Filled from the bundled /settings.properties during start and exposed through getProperties.
     */
    Properties                      prop = new Properties();
    /**
     * Loaded from config.properties in the app directory and written back by saveUserConfig; the
     * helper below is given this same instance when it is constructed.
     */
    Properties                      userConfig = new Properties();
    private final UserConfigHelper  userConfigHelper = new UserConfigHelper(userConfig);

    GoogleAnalytics                 ga = new GoogleAnalytics("UA-XXXXXXXX-X");

    /**
     * Changed only through setLite, which also retitles the primary stage.
     */
    private boolean                 lite;
    private MementoServerProfile    mementoServerProfile = new MementoServerProfile();

    /**
     * Replaced wholesale by updateActiveLibraries rather than modified; until the first update it
     * is empty, so isActiveLibrary answers false for every UUID.
     */
    private static Set<String>      activeLibraries = new HashSet<>();

    public static void main(String[] args) {
        // Installed before launch so that uncaught exceptions on any thread, including later
        // FX-thread ones, reach the handler.
        setUncaughtExceptionHandler();
        launch(args);
    }

    //Catch all uncaught exception, for error tracking
    private static void setUncaughtExceptionHandler() {
        // The handler runs on the failing thread, so the dialog is posted to the FX thread where
        // UI may be built; once the user closes it, Platform.exit ends the application, which also
        // triggers stop().
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            //throw to UI thread
            Platform.runLater(() -> {
                log.log(Level.SEVERE, e.getMessage(), e);
                new ExceptionDialog(e).showAndWait(); //and show UI dialog
                Platform.exit();
            });
        });
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        try {
            // Assigned first so the static helpers see this instance for the rest of startup and
            // afterwards.
            app = this;
            initLogs();
            loadFonts();

            // User config must be loaded before MementoClientSettings applies it; a missing file
            // leaves it empty.
            loadUserConfig();
            // If the resource were absent, getResourceAsStream would return null and load would
            // throw, which the catch below reports in a dialog.
            prop.load(getClass().getResourceAsStream("/settings.properties"));

            //apply settings from userConfig
            new MementoClientSettings(userConfig).apply();

            // The BouncyCastle JCE provider is registered before the database and other singletons
            // are initialised.
            Security.addProvider(new BouncyCastleProvider());

            Database.DB.init();
            Search.GET.init();
            LibrariesCommentsCache.GET.init();
            // The currency map is initialised before its default locale is set from the language
            // manager.
            CurrencyMap.INSTANCE.init(MoneyFieldController.currencyFilesLoader);
            CurrencyMap.INSTANCE.setDefaultLocale(LanguageManager.GET.getLangLocale());
            CommonStrings.GET.init(new CommonStringResourcesProvider());

            // The stage must be stored before gotoLogin, because replaceSceneContent sets the
            // scene on this field.
            stage = primaryStage;
            stage.getIcons().add(new Image("/images/ui/ic_launcher.png"));

            gotoLogin();

            primaryStage.show();

            // The handler does not consume the event, so the main stage still closes after the
            // sub-windows are dealt with.
            primaryStage.setOnCloseRequest(event -> onCloseMainStage(event));

        } catch(Throwable ex) {
            // A startup failure is logged and shown, but the application is not exited, so the
            // primary stage may never appear.
            log.log(Level.SEVERE, null, ex);
            new ExceptionDialog(ex).showAndWait();
        }
    }

    private void onCloseMainStage(WindowEvent windowEvent) {
        // Iterates a copied list so that stages closing during the loop do not change what is
        // being walked; stages other than edit and view windows are left as they are.
        for(Stage stage : new ArrayList<>(getStages())) {
            if(stage instanceof EditEntryStage)
                ((EditEntryStage)stage).showCloseNotificationDialog();
            else if(stage instanceof ViewEntryStage)
                stage.close();
        }
    }

    private void loadUserConfig() throws FileNotFoundException {
        File configFile = new File(SystemUtils.getAppDir(), "config.properties");
        // No config file is not an error; the method simply keeps the empty userConfig.
        if(!configFile.exists())
            return;

        try(FileInputStream inStream = new FileInputStream(configFile)) {
            userConfig.load(inStream);
        } catch(IOException e) {
            // A read failure is only logged, so userConfig may hold whatever was read before the
            // error.
            log.log(Level.WARNING, "Can't load user config from " + configFile.getPath(), e);
        }
    }

    public void saveUserConfig() {
        File configFile = new File(SystemUtils.getAppDir(), "config.properties");
        //save
        try(FileOutputStream os = new FileOutputStream(configFile)) {
            // Overwrites the whole file with the current properties; with a null comment only the
            // timestamp line that Properties.store always writes precedes them. Failures are
            // logged, not thrown.
            userConfig.store(os, null);
        } catch(IOException e) {
            log.log(Level.WARNING, "Can't save user config to " + configFile.getPath(), e);
        }
    }

    public Properties getUserConfig() {
        return userConfig;
    }

    public UserConfigHelper getUserConfigHelper() {
        return userConfigHelper;
    }

    /**
     * Styles a dialog with the theme saved in the user config.
     */
    public void initTheme(Dialog<?> dialog) {
        userConfigHelper.getTheme().getTheme().initScene(dialog.getDialogPane().getScene());
    }

    public static void openHelp(String category) {
        // Static and relies on app, so it works only after start; the category is appended to the
        // query as given.
        app.getHostServices().showDocument("https://help.dbapp.example/?ht_kb_category=" + category);
    }

    private void loadFonts() {
        // Loading registers the font family for use in styles; the size 10 only affects the
        // returned Font object.
        Font.loadFont(MementoApp.class.getResource("/fonts/Roboto-Light.ttf").toExternalForm(), 10);
    }

    private void initLogs() throws IOException {
        // forceMkdir also creates missing parent directories and throws IOException if the path
        // exists as a plain file.
        FileUtils.forceMkdir(new File(SystemUtils.getAppDir(), "logs"));

        final LogManager logManager = LogManager.getLogManager();
        // readConfiguration resets the LogManager and replaces any configuration already in
        // effect.
        logManager.readConfiguration(MementoApp.class.getResourceAsStream("/logging.properties"));
    }

    @Override
    public void stop() throws Exception {
        super.stop();

        LibraryThumbLoader.GET.stop();
        ImageDiskCache.GET.stop();
        CloudFilesManager.GET.stop();
        TriggersManager.INSTANCE.stop();
        // shutdown lets already submitted script tasks finish but rejects new ones.
        JavaScriptSource.executorService.shutdown();
        ScriptDownloader.downloadService.shutdown();
    }

    public void gotoLogin() {
        try {
            gaPageView("login");

            // The cast relies on login.fxml naming LoginController as its controller; the login
            // window is not resizable.
            LoginController login = (LoginController) replaceSceneContent("/views/login.fxml", false);
            login.setApp(this);
            stage.setTitle(CommonStrings.getString("login_title"));

        } catch(Exception ex) {
            // Failures are only logged, so the stage keeps whatever scene it had before.
            log.log(Level.SEVERE, null, ex);
        }
    }

    public void gotoMain(MementoGetMyLibrariesCommand3.GetMyLibrariesResult myLibraries) {
        gaPageView("main");
        // Stores the server's per-file size limit in the profile shared through
        // getMementoServerProfile; unlike gotoLogin, a load failure here propagates to the caller.
        mementoServerProfile.setMaxOneFileSize(myLibraries.getUserStorage().getMaxOneFileSize());

        MainController mainController = (MainController) replaceSceneContent("/views/main.fxml", true);
        mainController.setCloudLibs(myLibraries);
    }

    public void setLite(boolean lite) {
        this.lite = lite;
        // The title is a fixed string, not a localized one, and replaces the login title.
        stage.setTitle("Memento Database " + (lite ? "Lite" : "Pro"));
    }

    public void openEditEntry(LocalLibrary library, Entry entry) {
        // Finds an open editor for the same entry UUID; opening an entry that is already being
        // edited brings that window to the front instead of opening a second one.
        Stage editStage = getStages().stream()
                .filter(s -> s instanceof EditEntryStage && ((EditEntryStage) s).getEntry().getUUID().equals(entry.getUUID()))
                .findFirst().orElse(null);
        if(editStage != null) {
            editStage.toFront();
        } else {
            createEditEntryStage(library, entry).show();
        }
    }

    public void openEditLibrary(LocalLibrary library) {
        openEditLibrary(library, ModelUtils.getFields(library.getUuid()));
    }

    public void openEditLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        // Matches open library editors by library UUID; when one is found, the fields argument is
        // ignored and the existing window is focused.
        Stage editStage = getStages().stream()
                .filter(s -> s instanceof EditLibraryStage && ((EditLibraryStage) s).getLibrary().getUuid().equals(library.getUuid()))
                .findFirst().orElse(null);
        if(editStage != null) {
            editStage.toFront();
        } else {
            createEditLibraryStage(library, fields).show();
        }
    }

    public void openViewEntry(LocalLibrary library, Entry entry) {
        // Unlike the editors, a new view window is created on every call.
        createViewEntryStage(library, entry).show();
    }

    public Stage createEditEntryStage(LocalLibrary library, Entry entry) {
        gaPageView("edit_entry");
        EditEntryStage editStage = new EditEntryStage(library, entry);

        // Centring works from the scene size that the stage constructor has already set.
        centerSubStage(editStage, editStage.getScene());
        return editStage;
    }

    public void openBulkEditEntriesStage(LocalLibrary library, List<Entry> entries, Collection<FieldTemplate> fields) {
        gaPageView("bulk_edit_entries");
        // A new bulk-edit window opens on every call; no existing window is reused.
        BulkEditEntriesStage editEntriesStage = new BulkEditEntriesStage(library, entries, fields);
        centerSubStage(editEntriesStage, editEntriesStage.getScene());
        editEntriesStage.show();
    }

    public Stage createEditLibraryStage(LocalLibrary library, Collection<FieldTemplate> fields) {
        gaPageView("edit_library");
        EditLibraryStage editStage = new EditLibraryStage(library);
        setStageLibraryIcon(library, editStage);

        FXMLLoaderHelper<EditLibraryController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_library.fxml");
        loaderHelper.getController().setLibrary(library, fields);

        // Fixed 950 by 700 scene; centerSubStage uses these dimensions.
        Scene editScene = new Scene(loaderHelper.getLayout(), 950, 700);
        // A null or empty title falls back to the localized new-library label.
        editStage.setTitle(StringUtils.isEmpty(library.getTitle()) ? CommonStrings.getString("library.new") : library.getTitle());

        editStage.setScene(editScene);
        centerSubStage(editStage, editScene);
        return editStage;
    }

    public Stage createViewEntryStage(LocalLibrary library, Entry entry) {
        ViewEntryStage editEntryStage = new ViewEntryStage(library, entry);
        centerSubStage(editEntryStage, editEntryStage.getScene());
        return editEntryStage;
    }

    private void setStageLibraryIcon(LocalLibrary library, Stage viewStage) {
        viewStage.getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(library, 48));
    }

    private void centerSubStage(Stage subStage, Scene subScene) {
        // Centres by scene size, ignoring window decorations: main at x 100 with width 1000 and a
        // 350-wide scene gives 100 + (1000 - 350) / 2 = 425. A sub-scene wider than the main stage
        // gives a negative offset, placing it left of the main window.
        subStage.setX(stage.getX() + (stage.getWidth() - subScene.getWidth()) / 2);
        subStage.setY(stage.getY() + (stage.getHeight() - subScene.getHeight()) / 2);
    }

    public List<Entry> openSelectEntry(String libUUID, final ActionEvent event) {
        return openSelectEntry(libUUID, event, null);
    }

    public List<Entry> openSelectEntry(String libUUID, final ActionEvent event, Predicate<Entry> selectionFilter) {
        // The event source must be a Node in a shown scene.
        return openSelectEntry(libUUID, true, ((Node)event.getSource()).getScene().getWindow(), selectionFilter, true);
    }

    /**
     * modal blocks the owner window while the list is open; multiple allows picking several entries.
     */
    public List<Entry> openSelectEntry(String libUUID, boolean modal, Window owner, Predicate<Entry> selectionFilter, boolean multiple) {
        // The page view is recorded before the library check, so it is counted even when the
        // library is missing.
        gaPageView("select_entry");

        FXMLLoaderHelper<SelectEntryController> loaderHelper = new FXMLLoaderHelper<>("/views/select_entry_list.fxml");
        LocalLibrary library = Database.DB.libraries().get(libUUID);
        // An unknown library UUID shows an error alert and returns an empty list without opening
        // the selection window.
        if(library == null) {
            new Alert(Alert.AlertType.ERROR, CommonStrings.getString("error.linked_library_not_found"), ButtonType.CLOSE).showAndWait();
            return Collections.emptyList();
        }
        loaderHelper.getController().setLibrary(library);
        loaderHelper.getController().setSelectionFilter(selectionFilter);
        loaderHelper.getController().setMultipleSelection(multiple);

        Scene selectScene = new Scene(loaderHelper.getLayout(), 350, 600);
        Stage selectStage = new Stage();

        selectStage.setTitle(library.getTitle());
        selectStage.setScene(selectScene);
        // WINDOW_MODAL blocks only the owner window.
        selectStage.initModality(modal ? Modality.WINDOW_MODAL : Modality.NONE);
        // Modality and owner must both be set before the stage is first shown.
        selectStage.initOwner(owner);
        centerSubStage(selectStage, selectScene);
        // showAndWait runs a nested event loop and returns only when the window closes, so the
        // selection is read after the user has finished.
        selectStage.showAndWait();

        return loaderHelper.getController().getSelectedEntries();
    }

    /**
     * Same pattern as entry selection, but always window-modal and without a page-view hit.
     */
    public WebPageModel openSelectWebPage(Window owner) {
        FXMLLoaderHelper<SelectWebPageController> loaderHelper = new FXMLLoaderHelper<>("/views/select_web_page.fxml");
        Scene selectScene = new Scene(loaderHelper.getLayout(), 350, 500);
        Stage selectStage = new Stage();
        selectStage.setTitle(CommonStrings.getString("web.page.select"));
        selectStage.setScene(selectScene);
        selectStage.initModality(Modality.WINDOW_MODAL);
        selectStage.initOwner(owner);
        centerSubStage(selectStage, selectScene);
        selectStage.showAndWait();
        return loaderHelper.getController().getSelectedPage();
    }

    private Initializable replaceSceneContent(String fxml, boolean resizable) {
        log.info("Show scene content from " + fxml);

        FXMLLoader loader = new FXMLLoader();
        InputStream in = MementoApp.class.getResourceAsStream(fxml);
        // The location is set as well as the stream so that relative references inside the FXML
        // resolve against the resource path.
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        loader.setLocation(MementoApp.class.getResource(fxml));
        loader.setResources(UIUtils.getStringResourceBundle());
        Parent page;
        try {
            page = loader.load(in);
        } catch(IOException e) {
            // Load errors are rethrown unchecked; gotoLogin catches them, while gotoMain lets them
            // propagate.
            throw new RuntimeException(e);
        } finally {
            try {
                // Close errors are ignored because the scene has already been loaded or the load
                // has already failed.
                in.close();
            } catch(IOException e) {}
        }
        Scene scene = new Scene(page);
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.sizeToScene();
        // Only the main scene is resizable; login passes false.
        stage.setResizable(resizable);

        // Returns the controller declared in the FXML; callers cast it to the type they expect.
        return loader.getController();
    }



    public Properties getProperties() {
        return prop;
    }

    public MBassador getEventBus() {
        return eventBus;
    }

    public void gaPageView(String title) {
        // postAsync sends the hit in the background so the UI thread is not held up by the
        // network.
        ga.postAsync(new GABuilder().page(title));
    }

    public void gaEventHit(String cat, String action, String label) {
        ga.postAsync(new GABuilder().event(cat, action, label));
    }

    public static void postEvent(Object message) {
        // Static and relies on app; now() delivers the message to all handlers before returning.
        app.getEventBus().post(message).now();
    }

    public boolean isLite() {
        return lite;
    }

    public MementoServerProfile getMementoServerProfile() {
        return mementoServerProfile;
    }

    public static void updateActiveLibraries(List<LibraryDescriptor3> libraries) {
        // Builds a fresh set of model UUIDs from the descriptors; duplicate UUIDs collapse into
        // one entry.
        activeLibraries = libraries.stream().map(l -> l.mModel.mUUID).collect(Collectors.toSet());
    }

    public static boolean isActiveLibrary(String libUUID) {
        return activeLibraries.contains(libUUID);
    }

    private static List<Stage> getStages() {
        // Takes a new snapshot of the currently showing windows, keeping only Stage instances.
        return Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast).collect(Collectors.toList());
    }
}
