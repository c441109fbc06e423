/*
 * Static helpers for JavaFX screens: anchoring a node in an AnchorPane, loading FXML, picking the
 * string bundle for the current language, building menu items, redrawing a ListView while keeping
 * its selection, and showing NotificationPane messages that hide after a delay. The methods share
 * no state except the timer each notification pane keeps in its own properties map.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

import org.controlsfx.control.NotificationPane;

public class UIUtils {

    /**
     * Arguments run top, left, right, bottom, not the CSS order of top, right, bottom, left, so
     * swapping two of them stretches the node the wrong way.
     */
    public static void setAnchor(Node node, double top, double left, double right, double bottom){
        AnchorPane.setBottomAnchor(node, bottom);
        AnchorPane.setLeftAnchor(node, left);
        AnchorPane.setTopAnchor(node, top);
        AnchorPane.setRightAnchor(node, right);
    }

    public static void setAnchorZero(Node node){
        setAnchor(node, 0d, 0d, 0d, 0d);
    }

    public static Object loadFXML(String resource)  {
        return  new FXMLLoaderHelper<>(resource).getLayout();
    }


    /**
     * Looks up the bundle for the language given by LanguageManager and retries with English only
     * when that fails; an exception from the English lookup is not caught and reaches the caller.
     */
    public static ResourceBundle getStringResourceBundle() {
        try {
            return ResourceBundle.getBundle("strings.strings", LanguageManager.GET.getLangLocale());
        } catch (MissingResourceException mre) {
            return ResourceBundle.getBundle("strings.strings", Locale.ENGLISH);
        }
    }

    public static MenuItem createMenuItem(String titleCode, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler) {
        return createMenuItem(titleCode, keyCombination, actionHandler, null, null);
    }

    /**
     * Each non-null observable is bound, so a later setDisable or setVisible call on the item
     * would throw; a null key combination leaves the item without an accelerator.
     */
    public static MenuItem createMenuItem(String titleCode, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler,
                                          ObservableValue<Boolean> disableProperty, ObservableValue<Boolean> visibleProperty) {
        MenuItem item = new MenuItem(CommonStrings.getString(titleCode));
        if (keyCombination != null){
            item.setAccelerator(keyCombination);
        }
        if (disableProperty!=null){
            item.disableProperty().bind(disableProperty);
        }
        if (visibleProperty!=null){
            item.visibleProperty().bind(visibleProperty);
        }
        item.setOnAction(actionHandler);
        return item;
    }

    public static <T> void forceListRefreshOn(ListView<T> lsv) {
        // The selection is copied first because it is a live view that setItems(null) empties;
        // afterwards each item is selected again by value.
        ArrayList<T> selected = new ArrayList<>(lsv.getSelectionModel().getSelectedItems());
        ObservableList<T> items = lsv.getItems();
        lsv.setItems(null);
        lsv.setItems(items);
        selected.stream().forEach(i -> lsv.getSelectionModel().select(i));
    }

    public static void showAutoHideNotifiction(NotificationPane notificationPane, String text) {
        // Uses a delay of three seconds.
        showAutoHideNotifiction(notificationPane, text, 3);
    }

    public static void showAutoHideNotifiction(NotificationPane notificationPane, String text, int interval) {
        notificationPane.show(text);
        // Each call stops the pane's previous timer before starting its own.
        // If B is shown 2 s after A, B stays for its full interval.
        Object previous = notificationPane.getProperties().get("autoHideNotificationDelay");
        if (previous instanceof PauseTransition) {
            ((PauseTransition) previous).stop();
        }
        PauseTransition delay = new PauseTransition(Duration.seconds(interval));
        delay.setOnFinished(e -> notificationPane.hide());
        // The timer is stored under a fixed key in the pane's own properties so that the next call
        // on the same pane can find it and stop it.
        notificationPane.getProperties().put("autoHideNotificationDelay", delay);
        delay.play();
    }
}
