/*
 * Builds a card for one library widget item: an optional header row (icon, title, spacer and menu
 * button), then the body node made by the widget type's builder, on a custom background color when
 * one is set. The edit, copy and delete callbacks are kept in observable properties. The menu
 * button is shown only while at least one of them is set, and its actions read them at click time.
 * update() passes a new item to the same builder to refresh the existing body node instead of
 * rebuilding the card.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.LoadLibraryWidgetsService;

import java.util.Arrays;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class WidgetView extends VBox{

    private Node content;
    /**
     * Replaced by update(); the menu lambdas read this field when clicked, so they always pass the
     * latest item.
     */
    private LoadLibraryWidgetsService.WidgetItem widgetItem;

    /**
     * Properties rather than plain fields, so the menu button's visibility and menu item bindings
     * follow setter calls made after construction.
     */
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onEditListener = new SimpleObjectProperty<>();
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onCopyListener = new SimpleObjectProperty<>();
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onDeleteListener = new SimpleObjectProperty<>();

    public WidgetView(LoadLibraryWidgetsService.WidgetItem widgetItem) {
        super(5);
        this.widgetItem = widgetItem;
        getStyleClass().setAll("widget_item_layout");
        setPadding(new Insets(8, 10, 8, 10));

        // A color of -1 means no custom color; only a real dark color switches the title text to
        // white.
        boolean darkBackground = widgetItem.getWidget().getColor() != -1 && ColorUtils.isColorDark(ColorUtils.colorFromInt(widgetItem.getWidget().getColor()));

        Node menuButton = createMenuButton();
        // Visible while any of the three listeners is non-null; with none set the button is
        // hidden.
        menuButton.visibleProperty().bind(Bindings.or(Bindings.or(onEditListener.isNotNull(), onCopyListener.isNotNull()), onDeleteListener.isNotNull()));

        // StringUtils.isNotEmpty is false for both null and "", so a missing icon id adds no
        // header on its own.
        boolean existsHeader = widgetItem.getWidget().isDisplayName() || StringUtils.isNotEmpty(widgetItem.getWidget().getIcon());
        if(existsHeader){
            HBox header = new HBox(5);
            if(StringUtils.isNotEmpty(widgetItem.getWidget().getIcon())){
                ImageView imageview = new ImageView(LibraryIconLoader.GET.loadIconById(widgetItem.getWidget().getIcon(), 24));
                header.getChildren().add(imageview);
            }

            if(widgetItem.getWidget().isDisplayName()){
                Label title = new Label(widgetItem.getWidget().getTitle());
                title.setStyle("-fx-font-size:16;");
                if(darkBackground){
                    title.setTextFill(Color.WHITE);
                }
                header.getChildren().add(title);
            }

            // Growing spacer pushes the menu button to the right edge of the header.
            Pane empty = new Pane();
            HBox.setHgrow(empty, Priority.SOMETIMES);

            header.getChildren().addAll(empty, menuButton);
            // Negative right padding pulls the menu button 8px into the card's 10px right padding.
            header.setPadding(new Insets(0, -8, 0, 0));
            header.setAlignment(Pos.CENTER_LEFT);

            getChildren().add(header);
        }

        // A null result is replaced by an empty Pane, so content is never null when update() hands
        // it to the builder.
        content = widgetItem.getWidget().getType().builder().createView(this, widgetItem.getWidget(), widgetItem.data);
        if(content == null){
            content = new Pane();
        }

        if(existsHeader){
            getChildren().add(content);
        }
        else{
            // Without a header the menu button shares a row with the content, which grows to fill
            // the remaining width.
            HBox.setHgrow(content, Priority.SOMETIMES);
            HBox header = new HBox(content, menuButton);
            header.setPadding(new Insets(0, -8, 0, 0));
            getChildren().add(header);
        }

        // Inline style is applied only for a custom color; otherwise the widget_item_layout style
        // class decides the background.
        if(widgetItem.getWidget().getColor() != -1){
            setStyle("-fx-background-color: #" + ColorUtils.getHexString(ColorUtils.colorFromInt(widgetItem.getWidget().getColor())) + "; -fx-background-radius: 4px;");
        }
    }

    /**
     * Stores the new item before the builder runs, whatever the builder returns, and returns the
     * builder's result unchanged; the content node is reused, not recreated.
     */
    public boolean update(LoadLibraryWidgetsService.WidgetItem widgetItem){
        this.widgetItem = widgetItem;
        return widgetItem.getWidget().getType().builder().update(widgetItem.getWidget(), content, widgetItem.data);
    }

    @NotNull
    private Node createMenuButton() {
        MenuButton menuButton = new MenuButton();
        menuButton.getStyleClass().add("menu-button-without-arrow");
        menuButton.setFocusTraversable(false);
        menuButton.setGraphic(UIUtils.createImageViewWithStyle("icon_widget_menu"));

        // Each action calls get() on its property at click time, and each item is given that
        // property's not-null binding.
        menuButton.getItems().setAll(Arrays.asList(
            UIUtils.createMenuItem("edit", null, event -> onEditListener.get().accept(widgetItem), null, onEditListener.isNotNull()),
            UIUtils.createMenuItem("copy", null, event -> onCopyListener.get().accept(widgetItem), null, onCopyListener.isNotNull()),
            UIUtils.createMenuItem("library.permissions.delete", null, event -> onDeleteListener.get().accept(widgetItem), null, onDeleteListener.isNotNull())
        ));

        return menuButton;
    }

    public void setOnEditListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onEditListener) {
        this.onEditListener.set(onEditListener);
    }

    public void setOnCopyListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onCopyListener) {
        this.onCopyListener.set(onCopyListener);
    }

    public void setOnDeleteListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onDeleteListener) {
        this.onDeleteListener.set(onDeleteListener);
    }

    public LoadLibraryWidgetsService.WidgetItem getWidgetItem() {
        return widgetItem;
    }
}
