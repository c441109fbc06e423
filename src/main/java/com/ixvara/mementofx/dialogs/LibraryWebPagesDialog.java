/*
 * Shows the web-page editor of one library in a resizable dialog whose content and controller come
 * from the web_pages FXML view. The controller is initialised with the local library and its cloud
 * descriptor, and OK and Apply each start an update service that sends the controller's web pages
 * for the library's UUID. Apply consumes its event so the dialog stays open, while OK lets it
 * close after starting the save. Both buttons stay disabled until the controller reports it has
 * loaded.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.UpdateWebPagesService;
import com.ixvara.mementofx.controllers.WebPagesController;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class LibraryWebPagesDialog extends DialogFXMLBase<ButtonType, WebPagesController>{

    public LibraryWebPagesDialog(LocalLibrary library, LibraryDescriptor3 cloudDescriptor) {
        super("/views/web_pages.fxml");
        this.setResizable(true);
        setTitle(CommonStrings.getString("web.pages") + " - " + library.getTitle());

        UIUtils.setDialogIcon(this, "/images/toolbar/list3-16.png");

        getController().init(library, cloudDescriptor);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);

        var okButton = getDialogPane().lookupButton(ButtonType.OK);
        // The filter does not consume the event, so the save is started and the dialog still
        // closes with OK as its result.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> save(library));

        // Casts the pane's window to Stage, which relies on the pane already sitting in a scene
        // with a window at this point.
        var stage = (Stage)getDialogPane().getScene().getWindow();
        stage.setMinHeight(600);
        stage.setMinWidth(850);

        var buttonType = getDialogPane().lookupButton(ButtonType.APPLY);
        buttonType.addEventFilter(ActionEvent.ACTION, ae -> {
            save(library);
            // Consuming the action keeps the dialog open so the user can keep editing after
            // applying.
            ae.consume();
        });

        // LEFT button data places Help on the left of the button bar; its filter consumes the
        // action so opening the help page does not close the dialog.
        ButtonType helpButton = new ButtonType(CommonStrings.getString("menu.help"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(helpButton);
        Button helpButtonNode = (Button) getDialogPane().lookupButton(helpButton);
        helpButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            URIUtils.openURI("https://help.dbapp.example/?ht_kb_category=web-pages");
            event.consume();
        });

        // Looks up the same OK node as above; OK and Apply are bound so the user cannot save a
        // page list the controller has not finished loading.
        var saveButton = getDialogPane().lookupButton(ButtonType.OK);
        saveButton.disableProperty().bind(getController().loadedProperty().not());
        buttonType.disableProperty().bind(getController().loadedProperty().not());
    }

    /**
     * Returns this so the preselected page can be chained onto construction before the dialog is
     * shown.
     */
    public LibraryWebPagesDialog setDefaultSelectedWebPage(String id){
        getController().setDefaultSelectedWebPageId(id);
        return this;
    }

    public LibraryWebPagesDialog setDefaultNewWebPage(int type){
        getController().setDefaultNewViewPage(type);
        return this;
    }

    /**
     * Each call starts a new service with the controller's current pages; its outcome is not
     * awaited or checked here.
     */
    private void save(LocalLibrary library){
        var task = new UpdateWebPagesService(library.getUuid(), getController().getWebPages());
        task.start();
    }
}
