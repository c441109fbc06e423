/*
 * Edits a workplace widget in a resizable FXML dialog. The OK filter saves the widget before the
 * dialog closes. Saving has the controller write the edits into the widget, gives it a uuid if it
 * has none, persists it, commits it under its library and starts a workplace push for that
 * library.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.client.PushWorkplaceService;
import com.ixvara.mementofx.controllers.EditWidgetDialogController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.workplace.WorkplaceWidget;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class EditWidgetDialog extends DialogFXMLBase<ButtonType, EditWidgetDialogController> {

    public EditWidgetDialog(Widget widget) {
        super("/views/edit_widget_dialog.fxml");
        setResizable(true);
        setTitle(CommonStrings.getString("edit_widget"));

        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.setMinHeight(400);
        stage.setMinWidth(500);

        getController().init(widget);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, ae -> saveWidget(widget));
    }

    private void saveWidget(Widget widget) {
        getController().save(widget);
        // isEmpty covers both null and "". The uuid is assigned before persist and commit, so the
        // local copy and the committed copy share the same id.
        if (StringUtils.isEmpty(widget.getUuid())) {
            widget.setUuid(MyUUIDGenerator.generate());
        }
        widget.persist();
        new WorkplaceWidget(widget).commit(widget.getLibraryUUID());
        // The library is looked up by the widget's library uuid, the same key the commit above
        // used.
        new PushWorkplaceService(Database.DB.libraries().get(widget.getLibraryUUID())).start();
    }
}
