/*
 * Phone field type. Editing uses the parent's single-line string editor. The card view shows the
 * stored number as a link that sends a tel: URI to the desktop's default handler through the
 * application's HostServices.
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

public class PhoneFieldController extends StringFieldAdvController {
    @Override
    public String getTitle() {
        return "field.type.phone";
    }

    @Override
    public String getCode() {
        return "ft_phone";
    }

    @Override
    protected Image getEditFieldImage(EntryField field) {
        return new Image("/images/controls/phone-16.png");
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // HyperlinkLabel makes text in square brackets a link, so the whole value becomes
        // clickable. Clicking reads the value again, so the URI reflects the field at click time.
        HyperlinkLabel label = new HyperlinkLabel("["+getStringValue(field)+"]");
        label.setOnAction(event -> {
            HostServices services = MementoApp.app.getHostServices();
            services.showDocument("tel:"+getStringValue(field));
        });

        return label;
    }
}
