/*
 * Edits the settings of one web site in a resizable dialog whose content and controller come from
 * the web_site FXML view. The controller receives the site, its list of pages and a converter for
 * page names. OK and Apply both start a cloud command that sends the controller's site through the
 * API's update call; Apply consumes its event so the dialog stays open, and OK lets it close after
 * starting the save. Unlike the library pages dialog, neither button waits on a loaded state.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.WebSiteSettingsController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.web.WebPageModel;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class WebSiteSettingsDialog extends DialogFXMLBase<ButtonType, WebSiteSettingsController>{

    public WebSiteSettingsDialog(WebPageModel site, List<WebPageModel> pages, StringConverter<WebPageModel> pageNameConverter) {
        super("/views/web_site.fxml");
        this.setResizable(true);
        setTitle(CommonStrings.getString("web.hub.site"));

        UIUtils.setDialogIcon(this, "/images/toolbar/list3-16.png");

        getController().init(site, pages, pageNameConverter);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);

        var okButton = getDialogPane().lookupButton(ButtonType.OK);
        // Not consumed, so the dialog closes with OK as its result right after the update is
        // started.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> save());

        // Casts the pane's window to Stage, relying on the pane already having a window at this
        // point.
        var stage = (Stage)getDialogPane().getScene().getWindow();
        stage.setMinHeight(600);
        stage.setMinWidth(650);

        var buttonType = getDialogPane().lookupButton(ButtonType.APPLY);
        buttonType.addEventFilter(ActionEvent.ACTION, ae -> {
            save();
            ae.consume();
        });

        // LEFT places Help at the left of the button bar; consuming its action keeps the dialog
        // open while the help page opens.
        ButtonType helpButton = new ButtonType(CommonStrings.getString("menu.help"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(helpButton);
        Button helpButtonNode = (Button) getDialogPane().lookupButton(helpButton);
        helpButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            URIUtils.openURI("https://help.dbapp.example/?ht_kb_category=web-pages");
            event.consume();
        });
    }

    private void save(){
        // Reads the site from the controller at click time, so each OK or Apply sends the edits
        // made so far as a new command whose result is not checked here.
        WebPageModel site = getController().getSite();
        CloudCommandService<MementoResultBase3> task = new CloudCommandService<>(() -> MementoAPI.GET.updateWebSite(site));
        task.start();
    }
}
