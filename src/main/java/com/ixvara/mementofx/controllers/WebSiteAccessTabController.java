/*
 * Sets up the site access choice with the options 4, 0, 1 and 2, tied to the model's auth setting.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.resources.CommonStrings;

import java.util.Arrays;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;

public class WebSiteAccessTabController extends WebAccessTabControllerBase {

    public Label accessModeHintLabel;

    public void init(WebSiteSettingsController.WebSiteModelObservable model) {
        init(Arrays.asList(4, 0, 1, 2),
                model.auth()
        );

        accessModeHintLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                    // Selecting 4 shows the page-level hint; any other option shows the overrides
                    // hint.
                    if (accessChoiceBox.getSelectionModel().getSelectedItem() == 4)
                        return CommonStrings.getString("web.hub.site.access.page_level");
                    return CommonStrings.getString("web.hub.site.access.overrides");
                },
                accessChoiceBox.getSelectionModel().selectedItemProperty()));
    }
}
