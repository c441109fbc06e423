/*
 * Connects a text field to an autofill source so that typed text becomes SourceProduct
 * suggestions, shown in a popup with custom rows. The constructor puts a hidden spinner on the
 * field's right side, gives it to the base binding and takes the request delay from the source.
 * Suggestions are turned into text through their title. After each provider call, a listener
 * recomputes the shared haveIcons flag. The popup skin passes that flag to every row, so each row
 * controller knows whether any product in the latest result has an image URL.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.controllers.SourceProductListCellController;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import impl.org.controlsfx.skin.AutoCompletePopup;
import impl.org.controlsfx.skin.AutoCompletePopupSkin;

import java.util.Collection;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Skin;

import org.controlsfx.control.textfield.CustomTextField;

public class AutofillCompletionTextBinding extends AutoCompletionTextBinding2<SourceProduct> {
    /**
     * The provider listener writes this flag and the cells read it. A cell reads it only when its
     * item updates; it does not observe later changes.
     */
    private BooleanProperty haveIcons = new SimpleBooleanProperty(false);

    public AutofillCompletionTextBinding(CustomTextField completionTarget, DesktopAutoFillSourceBase source, Object executionContext) {
        // The provider gets the same source and context, and it casts the context to
        // SourceExecutionContext on every call.
        this(completionTarget, source, new AutofillSuggestionProvider(source, executionContext));
    }

    public AutofillCompletionTextBinding(CustomTextField completionTarget, DesktopAutoFillSourceBase source, AutofillSuggestionProvider suggestionProvider) {
        super(completionTarget, suggestionProvider, TextUtils.creteStringConverter(SourceProduct::getTitle));

        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(16,16);
        progress.setPadding(new Insets(0,5,0,0));
        // The spinner starts hidden and is registered with the base binding on the next lines.
        progress.setVisible(false);
        completionTarget.setRight(progress);
        setProgressIndicator(progress);
        // With the base class default, this gives a 350 ms delay before a request.
        setDelay(source.getRequestDelay());
        // An empty result sets the flag to false, because anyMatch is false on an empty stream.
        // The listener is not called when the request throws.
        suggestionProvider.setCallListener((sourceProducts -> haveIcons.set(isHaveIcons(sourceProducts))));
    }

    private boolean isHaveIcons(Collection<SourceProduct> products) {
        return products.stream().anyMatch(p -> p.getImageURL() != null);
    }

    @Override
    protected AutoCompletePopup createAutoCompletePopup() {
        // An anonymous subclass exists only to swap in the custom skin, which carries the shared
        // haveIcons flag.
        return new AutoCompletePopup() {
            @Override
            protected Skin<?> createDefaultSkin() {
                return new AutoCompletePopupSkin2(this, haveIcons);
            }
        };
    }

    /**
     * The list height follows min(visibleRowCount, item count) × 56 + 18. For example, 3 items
     * with 10 visible rows give 3 × 56 + 18 = 186 px, and no items give 18 px.
     */
    private static class AutoCompletePopupSkin2 extends AutoCompletePopupSkin<SourceProduct> {
        private static final int LIST_CELL_HEIGHT = 56;

        public AutoCompletePopupSkin2(AutoCompletePopup<SourceProduct> control, BooleanProperty haveIcons) {
            super(control);
            // The cast relies on the base skin's node being a ListView.
            ListView<SourceProduct> list = (ListView<SourceProduct>) getNode();
            list.setCellFactory(param -> new SourceProductListCell(haveIcons));
            // The library sizes the list for its own 24 px text rows; these rows hold a 48 px thumbnail.
            list.prefHeightProperty().bind(Bindings.min(control.visibleRowCountProperty(), Bindings.size(list.getItems()))
                    .multiply(LIST_CELL_HEIGHT).add(18));
        }
    }

    private static class SourceProductListCell extends ListCell<SourceProduct> {
        private BooleanProperty haveIcons;

        public SourceProductListCell(BooleanProperty haveIcons) {
            this.haveIcons = haveIcons;
        }

        @Override
        protected void updateItem(SourceProduct item, boolean empty) {
            super.updateItem(item, empty);
            // Clearing both text and graphic stops a reused cell from showing a previous product's
            // layout.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // A fresh FXML layout and controller are loaded for every non-empty update;
                // nothing is cached per cell.
                FXMLLoaderHelper<SourceProductListCellController> loader  = new FXMLLoaderHelper<>("/views/source_product_list_cell.fxml");
                loader.getController().init(item, haveIcons.get());
                setGraphic(loader.getLayout());
                setText(null);
            }
        }
    }
}
