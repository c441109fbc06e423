/*
 * Edits one shortcut item of a shortcuts widget for the library with the given UUID. The
 * controller is initialised with the item and UUID. `saveShortcut` runs as a filter on the OK
 * button, and OK then returns the same item instance that was passed in; any other close returns
 * null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditShortcutDialogController;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class EditShortcutDialog extends DialogFXMLBase<ShortcutsWidgetBuilder.ShortcutsWidgetItem, EditShortcutDialogController> {

    public EditShortcutDialog(ShortcutsWidgetBuilder.ShortcutsWidgetItem item, String libraryUUID) {
        super("/views/shortcut_item_dialog.fxml");
        setTitle(CommonStrings.getString("edit_widget_shortcut"));

        getController().init(item, libraryUUID);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the button's own action handlers, so `saveShortcut` executes
        // before the dialog closes and before the result converter is applied.
        okButton.addEventFilter(ActionEvent.ACTION, event -> saveShortcut(item));
        // The result is the caller's item itself rather than a new object, so callers see the
        // changes in their existing reference.
        setResultConverter(buttonType -> (buttonType == ButtonType.OK) ? item : null);
    }

    private void saveShortcut(final ShortcutsWidgetBuilder.ShortcutsWidgetItem item) {
    }
}
