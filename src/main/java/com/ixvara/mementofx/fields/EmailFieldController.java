/*
 * Treats an email address as a single-line text field, with an envelope icon in the editor and a
 * link in the card view that asks the platform to open a mailto: address.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import javafx.application.HostServices;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.controlsfx.control.HyperlinkLabel;

/**
 * EMail field type controller.
 */
public class EmailFieldController extends StringFieldAdvController {

    @Override
    public String getTitle() {
        return "field.type.email";
    }

    @Override
    public String getCode() {
        return "ft_email";
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    protected Image getEditFieldImage(EntryField field) {
        return new Image("/images/controls/email-16.png");
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // HyperlinkLabel makes bracketed text a link, so the whole address is clickable.
        HyperlinkLabel link = new HyperlinkLabel("[" + getStringValue(field) + "]");
        link.setOnAction( event -> {
            HostServices hostServices = MementoApp.app.getHostServices();
            // The value is read again on each click, not when the view is built.
            hostServices.showDocument("mailto:" + getStringValue(field));
        });
        return link;
    }
}
