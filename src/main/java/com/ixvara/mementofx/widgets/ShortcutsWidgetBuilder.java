/*
 * Shows a widget as a wrapping row of buttons, one per shortcut stored in the widget's options
 * JSON. createData returns null because the buttons need no preloaded data. A click looks up the
 * widget's library at that moment and runs the shortcut's action. CREATE_ENTRY opens the editor on
 * an empty entry, and ACTION_SCRIPT runs a library-context action script found by name. PHOTO,
 * SCAN_BARCODE, OPEN_HISTORY and OPEN_CHART show a not-supported alert, and any other type is
 * handed on as a ShortcutsWidgetEvent.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.ShortcutsWidgetEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.options.ShortcutsWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

public class ShortcutsWidgetBuilder implements IWidgetBuilder {
    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        return null;
    }

    @Override
    public Node createView(Pane parent, Widget widget, Object data) {
        ShortcutsWidgetOptions options = ShortcutsWidgetOptions.get(widget);
        FlowPane pane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
        // Buttons follow the order of the stored shortcuts list. When no icon is known, the
        // ImageView gets a null image.
        options.shortcuts.stream().map(s -> {
            Button button = new Button(s.buttonTitle);
            button.setGraphic(new ImageView(s.getIconImage()));
            button.setOnAction(e -> shortcutAction(widget, s));
            return button;
        }).forEach(b -> pane.getChildren().add(b));
        return pane;
    }

    private void shortcutAction(Widget widget, ShortcutsWidgetItem s) {
        s.action(widget, Database.DB.libraries().get(widget.getLibraryUUID()));
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new ShortcutsWidgetOptionsBuilder();
    }

    public static class ShortcutsWidgetOptions implements Serializable {
        public List<ShortcutsWidgetItem> shortcuts = new ArrayList<>();

        public static ShortcutsWidgetOptions get(Widget widget) {
            return StringUtils.isEmpty(widget.getOptions()) ? new ShortcutsWidgetOptions() : new Gson().fromJson(widget.getOptions(), ShortcutsWidgetOptions.class);
        }
    }

    public static class ShortcutsWidgetItem implements Serializable {
        public WidgetActionType type;
        public String prefill;
        private String icon;
        public String chart;
        public String scriptAction;
        public String buttonTitle;
        public String field;

        /**
         * Falls back to the action type's default icon id when no icon was chosen.
         */
        public String getIcon() {
            return icon != null ? icon : type.getDefaultIconId();
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        /**
         * Builds hint text from the button title plus a detail that depends on the action type.
         * For example, title "Add" with a prefill named "Groceries" gives "Add, Groceries", and
         * the title alone gives "Add". No title and no detail gives null, not an empty string.
         */
        public String getHint(String libraryUUID) {
            StringBuilder hint = new StringBuilder();
            if (type == WidgetActionType.CREATE_ENTRY && !StringUtils.isEmpty(prefill)) {
                PrefillEntry item = Database.DB.prefilled(libraryUUID).get(prefill);
                if (item != null) {
                    hint.append(item.getName());
                }
            } else if (type == WidgetActionType.OPEN_CHART && !StringUtils.isEmpty(chart)) {
                // a chart adds nothing to the hint
            } else if (type == WidgetActionType.ACTION_SCRIPT) {
                getScript(libraryUUID).map(Trigger::getName).ifPresent(hint::append);
            } else if (type == WidgetActionType.SCAN_BARCODE || type == WidgetActionType.PHOTO) {
                FieldTemplate template = ModelUtils.getFieldsMap(libraryUUID).get(field);
                if (template != null) {
                    hint.append(template.getTitle());
                }
            }

            if (!StringUtils.isEmpty(buttonTitle)) {
                if (hint.length() == 0) {
                    hint.append(buttonTitle);
                } else {
                    hint.insert(0, buttonTitle + ", ");
                }
            }

            return hint.length() > 0 ? hint.toString() : null;
        }

        private Image getIconImage() {
            return getIcon() != null ? LibraryIconLoader.GET.loadIconById(getIcon(), 24) : null;
        }

        /**
         * Matches by exact name among the library's LIBRARY_CONTEXT actions and takes the first
         * match. A null scriptAction matches nothing.
         */
        public Optional<Trigger> getScript(String libUUID) {
            List<Trigger> scripts = TriggersManager.INSTANCE.getLibraryActions(libUUID, TriggerMoments.LIBRARY_CONTEXT);
            return scripts.stream().filter(s -> s.getName().equals(scriptAction)).findFirst();
        }

        public void action(Widget widget, LocalLibrary library) {
            if (type == WidgetActionType.CREATE_ENTRY) {
                MementoApp.app.openEditEntry(library, Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()));
            }else if (type == WidgetActionType.ACTION_SCRIPT) {
                runScript(widget, library);
            } else if (type == WidgetActionType.PHOTO || type == WidgetActionType.SCAN_BARCODE || type == WidgetActionType.OPEN_HISTORY || type == WidgetActionType.OPEN_CHART) {
                actionNotSupportMessage(widget);
            } else {
                // Posting is deferred to a later FX pulse rather than done inside the button
                // handler.
                Platform.runLater(() -> {
                    MementoApp.postEvent(new ShortcutsWidgetEvent(this, library.getUuid()));
                });
            }
        }

        private void actionNotSupportMessage(Widget widget) {
            Alert alert = UIUtils.createThemedDialog(Alert.AlertType.INFORMATION, widget.getTitle());
            alert.setHeaderText(CommonStrings.getString("widgets.shortcuts.fail"));
            alert.setContentText(CommonStrings.getString("widgets.shortcuts.fail.not_support"));
            alert.showAndWait();
        }

        /**
         * When no script matches the stored name, an error dialog shows that name and nothing
         * runs. The scope carries only the library, with no entry. The task runs on the calling
         * thread, and on success a ChangeLibraryEvent for the library is posted immediately.
         */
        private void runScript(Widget widget, LocalLibrary library) {
            Trigger script = getScript(library.getUuid()).orElse(null);
            if (script == null) {
                Alert alert = UIUtils.createThemedDialog(Alert.AlertType.ERROR, widget.getTitle());
                alert.setHeaderText(CommonStrings.getString("widgets.shortcuts.fail"));
                alert.setContentText(String.format(CommonStrings.getString("widgets.shortcuts.fail.script.not_found"), scriptAction));
                alert.showAndWait();
                return;
            }

            ActionScriptScope scriptScope = new ActionScriptScope(library);

            TriggersManager.INSTANCE.createScriptActionTask(scriptScope, script).ifPresent(t -> {
                t.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true)).now());
                t.run();
            });
        }

        public String getButtonTitle() {
            return buttonTitle;
        }

        public void setButtonTitle(String buttonTitle) {
            this.buttonTitle = buttonTitle;
        }

        public WidgetActionType getType() {
            return type;
        }

        public void setType(WidgetActionType type) {
            this.type = type;
        }
    }
}
