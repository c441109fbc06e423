/*
 * Static JavaFX helpers for building localized menu items, themed dialogs and icons, forcing list
 * and grid redraws, and saving and restoring form control values. getNodesValues and
 * setNodesValues walk a node tree through processNodes. Each value is keyed by the node's class
 * simple name followed by its id, so a map captured from one tree restores into any tree with
 * matching classes and ids. The dialog helpers depend on MementoApp.app for theming and on
 * CommonStrings for text.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;
import org.controlsfx.control.NotificationPane;
import org.kordamp.ikonli.javafx.FontIcon;

public class UIUtils {


    /**
     * The parameter order is top, left, right, bottom, which differs from the CSS order of top,
     * right, bottom, left.
     */
    public static void setAnchor(Node node, double top, double left, double right, double bottom) {
        AnchorPane.setBottomAnchor(node, bottom);
        AnchorPane.setLeftAnchor(node, left);
        AnchorPane.setTopAnchor(node, top);
        AnchorPane.setRightAnchor(node, right);
    }

    public static void setAnchorZero(Node node) {
        setAnchor(node, 0, 0, 0, 0);
    }

    public static Object loadFXML(String resource) {
        return new FXMLLoaderHelper<>(resource).getLayout();
    }

    /**
     * If loading the bundle for the configured language throws MissingResourceException, the
     * lookup is retried once with Locale.ENGLISH; a second failure propagates to the caller.
     */
    public static ResourceBundle getStringResourceBundle() {
        try {
            return ResourceBundle.getBundle("strings.strings", LanguageManager.GET.getLangLocale());
        } catch (MissingResourceException e) {
            return ResourceBundle.getBundle("strings.strings", Locale.ENGLISH);
        }
    }

    /**
     * Delegates with no disable or visible binding.
     */
    public static MenuItem createMenuItem(String titleCode, String icon, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler) {
        return createMenuItem(titleCode, icon, keyCombination, actionHandler, null, null);
    }

    public static MenuItem createMenuItem(String titleCode, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler) {
        return createMenuItem(titleCode, keyCombination, actionHandler, null, null);
    }

    /**
     * titleCode is a CommonStrings key, not display text. Any null argument leaves that MenuItem
     * default untouched. Once disable or visible is bound, setting it directly throws, so callers
     * must change the bound observable instead.
     */
    public static MenuItem createMenuItem(String titleCode, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler, ObservableValue<Boolean> disableProperty, ObservableValue<Boolean> visibleProperty) {
        MenuItem item = new MenuItem(CommonStrings.getString(titleCode));
        if (keyCombination != null)
            item.setAccelerator(keyCombination);
        if (disableProperty != null)
            item.disableProperty().bind(disableProperty);
        if (visibleProperty != null)
            item.visibleProperty().bind(visibleProperty);
        item.setOnAction(actionHandler);
        return item;
    }

    public static MenuItem createMenuItem(String titleCode, String icon, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler, ObservableValue<Boolean> disableProperty, ObservableValue<Boolean> visibleProperty) {
        MenuItem item = createMenuItem(titleCode, keyCombination, actionHandler, disableProperty, visibleProperty);
        // The icon string is an Ikonli icon literal handed to FontIcon.
        if (icon != null)
            item.setGraphic(new FontIcon(icon));
        return item;
    }

    public static <T> void forceListRefreshOn(ListView<T> lsv) {
        // The selection is copied first because detaching the items clears the selection model.
        // Items are then reselected by value.
        ArrayList<T> selected = new ArrayList<>(lsv
                .getSelectionModel()
                .getSelectedItems());


        ObservableList<T> items = lsv.getItems();
        lsv.setItems(null);
        lsv.setItems(items);

        selected.forEach(
                i -> lsv
                        .getSelectionModel()
                        .select(i)
        );
    }

    public static <T> void forceGridRefreshOn(GridView<T> grid) {
        Callback<GridView<T>, GridCell<T>> currentFactory = grid.getCellFactory();

        // Clearing and restoring the same factory makes the grid rebuild its cells, so changed
        // item contents get redrawn.
        grid.setCellFactory(null);
        grid.setCellFactory(currentFactory);
    }

    public static void setDialogIcon(Dialog dialog, String iconPath) {
        setDialogIcon(dialog, new Image(iconPath));
    }
    public static void setDialogIcon(Dialog dialog, Image image) {
        // The dialog pane must already be in a scene whose window is a Stage, otherwise this line
        // fails.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().setAll(image);
    }

    public static Button createHelpButton(Dialog dialog, String category, ButtonBar.ButtonData position) {
        final ButtonType buttonHelp = new ButtonType(CommonStrings.getString("menu.help"), position);
        dialog.getDialogPane().getButtonTypes().add(buttonHelp);
        Button helpButton = (Button) dialog.getDialogPane().lookupButton(buttonHelp);
        // A filter, rather than a handler, consumes the ACTION event before the dialog's own
        // button handling sees it. Pressing Help therefore opens the help category without closing
        // the dialog.
        helpButton.addEventFilter(ActionEvent.ACTION, event -> {
            MementoApp.openHelp(category);
            event.consume();
        });
        return helpButton;
    }

    public static Node getNodeByRowColumnIndex(final int row, final int column, GridPane gridPane) {
        Node result = null;
        ObservableList<Node> childrens = gridPane.getChildren();

        for (Node node : childrens) {
            // Every child must have an explicit row and column index: GridPane returns null for an
            // unset index, and intValue() on it throws. Returns null when no child sits at that
            // cell.
            if(GridPane.getRowIndex(node).intValue() == row && GridPane.getColumnIndex(node).intValue() == column) {
                result = node;
                break;
            }
        }

        return result;
    }

    public static Point2D getScreenLocation(Node node) {
        // Returns the node's top-left corner in screen coordinates. localToScreen yields null when
        // the node is not in a showing window.
        Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        return new Point2D(bounds.getMinX(), bounds.getMinY());
    }


    @SuppressWarnings("unchecked")
    public static ScrollBar findScrollBarInList(ListView listView, Orientation orientation) {
        // Scroll bars exist only once the ListView skin has been created, so this returns null
        // before the list is shown, or when no bar has the requested orientation.
        return (ScrollBar) listView.lookupAll(".scroll-bar")
                .stream()
                .filter(n -> (n instanceof ScrollBar && ((ScrollBar) n).getOrientation() == orientation))
                .findFirst()
                .orElse(null);
    }

    public static boolean isDoubleClickEvent(InputEvent event) {
        // Matches a click count of exactly 2; a triple click does not count.
        return (event instanceof MouseEvent && ((MouseEvent) event).getClickCount() == 2);
    }

    public static ImageView createImageViewWithStyle(String... style) {
        ImageView view = new ImageView();
        view.getStyleClass().addAll(style);
        return view;
    }

    public static Alert createThemedDialog(Alert.AlertType alertType, String title) {
        Alert dialog = new Alert(alertType);
        dialog.setTitle(title);
        // initTheme applies the application's current theme to the dialog.
        MementoApp.app.initTheme(dialog);
        return dialog;
    }

    public static SeparatorMenuItem createSeparatorMenuItem(ObservableValue<Boolean> visibleBinding) {
        SeparatorMenuItem separator = new SeparatorMenuItem();
        separator.visibleProperty().bind(visibleBinding);
        return separator;
    }

    public static Alert createDeleteConfirmationDialog() {
        Alert dialog = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("delete"));
        UIUtils.setDialogIcon(dialog, "/images/toolbar/icons8-trash-48.png");
        // A null header removes the header area. USE_PREF_SIZE as the minimum height keeps long
        // message text from being cut off.
        dialog.setHeaderText(null);
        dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        return dialog;
    }

    public static TextInputDialog createDeleteExtraConfirmationDialog(String libraryName) {
        TextInputDialog dialog = new TextInputDialog();
        MementoApp.app.initTheme(dialog);
        setDialogIcon(dialog, "/images/toolbar/icons8-trash-48.png");
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("delete"));
        // This header replaces the null set just above.
        dialog.setHeaderText(CommonStrings.getString("library.delete.confirmation.extra"));
        // OK stays disabled until the typed text matches the library name ignoring case, so
        // "books" unlocks deletion of "Books".
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(dialog.getEditor().textProperty().isNotEqualToIgnoreCase(libraryName));

        return dialog;
    }

    /**
     * Pre-order depth-first walk: each node is passed to the consumer before its descendants.
     * Because getChildrenUnmodifiable is used, nodes created by control skins are visited too.
     */
    public static void processNodes(Parent parent, Consumer<Node> consumer) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            consumer.accept(node);
            if (node instanceof Parent) {
                processNodes((Parent) node, consumer);
            }
        }
    }

    /**
     * Example: a TextField with id "title" is looked up under the key "TextFieldtitle". Nodes
     * without an id are skipped.
     */
    public static void setNodesValues(Parent parent, Map<String, Object> values) {
        processNodes(parent, n -> {
            if (StringUtils.isNotEmpty(n.getId())
             && values.containsKey(n.getClass().getSimpleName() + n.getId())) {
                setNodeValue(n, values.get(n.getClass().getSimpleName() + n.getId()));
            }
        });
    }
    public static Map<String, Object> getNodesValues(Parent parent) {
        Map<String, Object> state = new HashMap<>();
        // Only nodes whose getNodeValue is non-null are stored, so the map holds entries for text
        // fields, check boxes, combo boxes and choice boxes only.
        processNodes(parent, n -> {
            if (StringUtils.isNotEmpty(n.getId())) {
                Object value =  getNodeValue(n);
                if (value != null) {
                    state.put(n.getClass().getSimpleName() + n.getId(), value);
                }
            }
        });
        return state;
    }

    /**
     * Combo and choice boxes yield the selected index rather than the item, with -1 when nothing
     * is selected. Restoring by index therefore assumes the same items in the same order.
     */
    public static Object getNodeValue(Node node) {
        if (node instanceof TextField) {
            return ((TextField) node).getText();
        } else if (node instanceof CheckBox) {
            return ((CheckBox) node).isSelected();
        } else if (node instanceof ComboBox) {
            return ((ComboBox<?>) node).getSelectionModel().getSelectedIndex();
        } else if (node instanceof ChoiceBox) {
            return ((ChoiceBox<?>) node).getSelectionModel().getSelectedIndex();
        }

        return null;
    }

    /**
     * The value's type must fit the control kind: a String for text fields, Boolean for check
     * boxes, and Integer for combo and choice boxes. Any other pairing is ignored without error.
     */
    public static void setNodeValue(Node node, Object value) {
        if (node instanceof TextField && value instanceof String) {
            ((TextField) node).setText((String) value);

        } else if (node instanceof CheckBox && value instanceof Boolean) {
            ((CheckBox) node).setSelected((Boolean) value);

        } else if (node instanceof ComboBox && value instanceof Integer) {
            ((ComboBox) node).getSelectionModel().select((int) value);
        } else if (node instanceof ChoiceBox && value instanceof Integer) {
            ((ChoiceBox) node).getSelectionModel().select((int) value);
        }
    }

    @SuppressWarnings("unchecked")
    public static double getTextHeight( String text, Font font ) {
        // The text is measured off-scene with the given font. Five pixels are added to the
        // measured height, so bounds of 17 give 22.
        Text helper = new Text();
        helper.setText(text);
        helper.setFont(font);
        helper.applyCss();

        return helper.getBoundsInLocal().getHeight() + 5;
    }

    /**
     * Unlike processNodes, this descends only into Pane children through getChildren. A nested
     * Pane reports changes to its own child list by passing itself to the consumer. Listeners are
     * never removed, so calling this twice on the same tree makes every change notify the consumer
     * twice.
     */
    public static void addListenersToNodes(Pane parent, Consumer<Node> consumer) {
        for (Node node : parent.getChildren()) {
            if (node instanceof TextField) {
                TextField textField = (TextField) node;
                textField.textProperty().addListener((observable, oldValue, newValue) -> consumer.accept(node));
            } else if (node instanceof TextArea) {
                TextArea textArea = (TextArea) node;
                textArea.textProperty().addListener((observable, oldValue, newValue) -> consumer.accept(node));
            } else if (node instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) node;
                checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> consumer.accept(node));
            } else if (node instanceof ChoiceBox) {
                ChoiceBox<?> choiceBox = (ChoiceBox<?>) node;
                choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> consumer.accept(node));
            } else if (node instanceof DatePicker) {
                DatePicker datePicker = (DatePicker) node;
                datePicker.valueProperty().addListener((observableValue, localDate, t1) -> consumer.accept(datePicker));
            } else if (node instanceof CheckComboBox) {
                CheckComboBox<?> checkComboBox = (CheckComboBox<?>) node;
                // Only changes to the checked indices notify the consumer, not changes to the
                // items.
                checkComboBox.getCheckModel().getCheckedIndices().addListener((ListChangeListener<Object>) change -> consumer.accept(node));
            } else if (node instanceof Pane) {
                Pane pane = (Pane) node;
                pane.getChildren().addListener((ListChangeListener<Object>) change -> consumer.accept(pane));
                addListenersToNodes(pane, consumer);
            }
        }
    }

    public static void bindDisabledColorEffect(Node graphic, BooleanProperty enabled) {
        // When enabled, the effect is null and opacity is 1.0. When disabled, the graphic is fully
        // desaturated, darkened by 0.2 and set to 0.6 opacity. Both are bindings, so they cannot
        // be set directly afterwards.
        graphic.effectProperty().bind(Bindings.createObjectBinding(() -> {
            if (enabled.get()) {
                return null;
            } else {
                ColorAdjust colorAdjust = new ColorAdjust();
                colorAdjust.setSaturation(-1.0);
                colorAdjust.setBrightness(-0.2);
                return colorAdjust;
            }
        }, enabled));
        graphic.opacityProperty().bind(Bindings.createDoubleBinding(() -> {
            return enabled.get() ? 1.0 : 0.6;
        }, enabled));
    }


    public static void setupChoiceBox(ChoiceBox<String> choiceBox, String titlePrefix,
                                      ObservableList<String> options,
                                      SimpleStringProperty property) {
        choiceBox.setItems(options);
        // The current value is selected before the listener is attached, so this initial selection
        // does not write back into the property.
        choiceBox.getSelectionModel().select(property.getValue());
        // Display text comes from the CommonStrings key titlePrefix plus the item, so prefix
        // "sort." with item "name" shows the string for "sort.name".
        choiceBox.setConverter(TextUtils.creteStringConverter(i -> CommonStrings.getString(titlePrefix + i)));

        choiceBox.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> property.setValue(newValue));
    }


    public static Label createLabel(String text, String style) {
        // text is a CommonStrings key; style is inline CSS.
        Label label = new Label(CommonStrings.getString(text));
        label.setStyle(style);
        return label;
    }

    public static ImageView createIcon(String path, int fitSize) {
        // Width and height are both fitted to fitSize. ImageView does not preserve the aspect
        // ratio by default, so non-square images are stretched.
        ImageView imageView = new ImageView(path);
        imageView.setFitHeight(fitSize);
        imageView.setFitWidth(fitSize);
        return imageView;
    }

    public static void showAutoHideNotifiction(NotificationPane notificationPane, String text) {
        // Hides after 3 seconds.
        showAutoHideNotifiction(notificationPane, text, 3);
    }

    public static void showAutoHideNotifiction(NotificationPane notificationPane, String text, int interval) {
        notificationPane.show(text);
        // Each call stops the pane's previous timer before starting its own.
        Object previous = notificationPane.getProperties().get("autoHideNotificationDelay");
        if (previous instanceof PauseTransition) {
            ((PauseTransition) previous).stop();
        }
        PauseTransition delay = new PauseTransition(Duration.seconds(interval));
        delay.setOnFinished(e -> notificationPane.hide());
        // The timer is kept in the pane's properties so the next call can find and stop it.
        // Example with 3-second intervals: calls at t=0 and t=2 hide the pane at t=5, rather than
        // at t=3 when the first timer would expire.
        notificationPane.getProperties().put("autoHideNotificationDelay", delay);
        delay.play();
    }
}
