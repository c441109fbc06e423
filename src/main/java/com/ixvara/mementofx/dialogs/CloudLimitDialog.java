package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Tells the user a plan limit was reached. With the upgrade button, choosing it gives a result with
 * APPLY data, which the caller turns into opening the upgrade view.
 */
public class CloudLimitDialog extends Alert {

    public CloudLimitDialog(String title, String message) {
        this(title, message, true);
    }

    /**
     * The title is a strings key or, when the bundle has no such key, the text itself (a library
     * title).
     */
    public CloudLimitDialog(String title, String message, boolean showUpgrade) {
        super(AlertType.INFORMATION);
        String titleText = UIUtils.getStringResourceBundle().containsKey(title) ? CommonStrings.getString(title) : title;
        setTitle(titleText);
        setHeaderText(titleText);
        setContentText(message);
        if (showUpgrade) {
            getButtonTypes().setAll(ButtonType.CLOSE, new ButtonType(CommonStrings.getString("upgrade"), ButtonBar.ButtonData.APPLY));
        } else {
            getButtonTypes().setAll(ButtonType.CLOSE);
        }
    }
}
