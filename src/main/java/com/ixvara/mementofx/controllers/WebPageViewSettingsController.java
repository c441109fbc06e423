/*
 * Fills the view-page settings form from the page body. This happens only when the body is a view
 * body model; for any other body, only the base `init` runs. It sets up choice boxes for view
 * type, detail mode, width, list size and theme, plus card columns, the sort field and its
 * direction, and the title, subtitle and description. It then hands the body's theme settings to
 * the nested theme controller. Most controls write back to the body through listeners or
 * bidirectional bindings. Filter and category edits go through modal dialogs, and they change the
 * body only when the dialog returns a result.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.dialogs.LibraryFiltersDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.LookupFieldController;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class WebPageViewSettingsController extends WebPageSettingsControllerBase {

    public ChoiceBox<String>          viewChoiceBox;
    public ChoiceBox<String>          detailModeChoiceBox;
    public ChoiceBox<FieldTemplate>   sortChoiceBox;
    public Button                     sortDirection;
    public TextArea                   viewDescription;
    public ChoiceBox<String>          pageWidthChoiceBox;
    public ChoiceBox<String>          listSizeChoiceBox;
    public ChoiceBox<Integer>         cardColumnsChoiceBox;
    public VBox                       listSettings;
    public ChoiceBox<String>          themeChoiceBox;
    public TextField                  viewTitle;
    public WebPageThemeSettingsController themeSettingsController;
    public TextField                  filterTextField;
    public Button                     editFilterButton;
    public Button                     editCategoriesButton;
    public ChoiceBox<FieldTemplate>   categorisChoiceBox;

    /**
     * Sentinel values stored in the body's category type in place of a field number. Any other
     * value is the number of a choice field.
     */
    public static final int CATEGORY_NONE       = -2;
    public static final int CATEGORY_BY_FILTERS = -1;

    public TextField viewSubtitle;

    @Override
    public void init(LocalLibrary library, WebPagesController controller, WebPagesController.WebPageModelObservable page) {
        super.init(library, controller, page);

        if (page.body().get() instanceof WebPagesController.WebPageViewBodyModel body) {
            // The field list excludes lookup and subheader fields, as decided by `isCanBeInView`.
            fieldSelectionController.init(library, body.fields(), "sort.available_fields", "report.fields.display", this::isCanBeInView);

            UIUtils.setupChoiceBox(viewChoiceBox, "web.page.view.type.",
                    FXCollections.observableArrayList("list", "cards", "table"),
                    body.viewType());

            UIUtils.setupChoiceBox(detailModeChoiceBox, "web.page.view.detail.",
                    FXCollections.observableArrayList("sidebar", "dialog"),
                    body.detailMode());

            UIUtils.setupChoiceBox(pageWidthChoiceBox, "web.page.width.",
                    FXCollections.observableArrayList("centered", "full"),
                    body.pageWidth());

            UIUtils.setupChoiceBox(listSizeChoiceBox, "web.page.view.list.size.",
                    FXCollections.observableArrayList("compact", "standard"),
                    body.viewListSize());

            UIUtils.setupChoiceBox(themeChoiceBox, "web.page.theme.",
                    FXCollections.observableArrayList("system", "light", "dark"),
                    body.theme());

            themeSettingsController.init(body.themeSettings());

            cardColumnsChoiceBox.setItems(FXCollections.observableArrayList(1, 2, 3, 4, 6));
            // The stored column count is selected before the listener is attached, so the initial
            // selection is not written back.
            cardColumnsChoiceBox.getSelectionModel().select(body.viewCardsColumns().getValue());
            cardColumnsChoiceBox.setConverter(TextUtils.creteStringConverter(String::valueOf));
            cardColumnsChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                body.viewCardsColumns().set(newValue);
            });

            // List settings show for the list and cards views and are hidden for the table view.
            listSettings.visibleProperty().bind(Bindings.or(
                    viewChoiceBox.valueProperty().isEqualTo("list"),
                    viewChoiceBox.valueProperty().isEqualTo("cards")));
            listSettings.managedProperty().bind(listSettings.visibleProperty());

            // Sort candidates are taken once, at `init`, from fields whose controller reports it
            // is sorted. Changing the field selection later does not refresh this list.
            sortChoiceBox.setItems(FXCollections.observableArrayList(fieldSelectionController.getFields().stream().filter(t -> t.getController().isSorted()).toList()));

            // A pseudo-field with number -1 stands for sorting by creation time. It is placed
            // first and is also the fallback choice.
            FieldTemplate creationTimeSort = new FieldTemplate("creation_time", CommonStrings.getString("sort.creation_time"));
            creationTimeSort.setNumber(-1);
            sortChoiceBox.getItems().add(0, creationTimeSort);

            // Selects the entry whose number matches the stored sort field. For example, a stored
            // 7 with no field 7 falls back to creation time, and that fallback is not saved until
            // the user picks again.
            sortChoiceBox.getSelectionModel().select(sortChoiceBox.getItems().stream().filter(f -> f.getNumber() == body.sortField().get()).findFirst().orElse(creationTimeSort));
            sortChoiceBox.setConverter(TextUtils.creteStringConverter(FieldTemplate::getTitle));

            sortChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> body.sortField().set(newValue.getNumber()));

            // A direction of 0 shows the ascending label; any other value shows descending.
            sortDirection.textProperty().bind(Bindings.createStringBinding(() ->
                    body.sortDirection().get() == 0 ? CommonStrings.getString("sort.asc") : CommonStrings.getString("sort.desc")
                , body.sortDirection()));
            // Toggles 0 to 1 and any nonzero value to 0.
            sortDirection.setOnAction(event -> body.sortDirection().set(body.sortDirection().get() == 0 ? 1 : 0));

            viewDescription.textProperty().bindBidirectional(body.desc());

            viewTitle.textProperty().bindBidirectional(body.title());
            viewSubtitle.textProperty().bindBidirectional(body.subtitle());

            editFilterButton.setOnAction(actionEvent -> {
                openFilterDialog(library, body);
            });

            // Shows "none" when there is no filter. Otherwise it shows a pluralized count of the
            // root group's direct children; three top-level conditions, for example, give
            // `plural("fields.count", 3)`.
            filterTextField.textProperty().bind(Bindings.createStringBinding(() -> {
                        if (body.filter().get() == null)
                            return CommonStrings.getString("none");
                        return TextUtils.plural("fields.count", body.filter().get().getRootGroup().getChilds().size());
                    },
                    body.filter()
            ));

            editCategoriesButton.setOnAction(actionEvent -> openEditCategoriesDialog(library, body));

            FieldTemplate noneCategory = new FieldTemplate("none", CommonStrings.getString("none"));
            noneCategory.setNumber(CATEGORY_NONE);

            FieldTemplate filterCategory = new FieldTemplate("filters", CommonStrings.getString("filters"));
            filterCategory.setNumber(CATEGORY_BY_FILTERS);

            // Item order is none, then filters, then every choice-type field from the field list.
            categorisChoiceBox.getItems().addAll(noneCategory, filterCategory);
            categorisChoiceBox.getItems().addAll(fieldSelectionController.getFields().stream().filter(f -> f.getController() instanceof ChoiceFieldControllerBase).toList());
            categorisChoiceBox.setConverter(TextUtils.creteStringConverter(FieldTemplate::getTitle));

            // A category type that matches no item falls back to "none".
            categorisChoiceBox.getSelectionModel().select(categorisChoiceBox.getItems().stream().filter(f -> f.getNumber() == body.categoryType().get()).findFirst().orElse(noneCategory));
            categorisChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> body.categoryType().set(newValue.getNumber()));

            // `isEqualTo` compares against this exact filter-category item, so the edit button
            // appears only for "filters".
            editCategoriesButton.visibleProperty().bind(categorisChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo(filterCategory));
            editCategoriesButton.managedProperty().bind(editCategoriesButton.visibleProperty());
        }
    }

    /**
     * Edits the body's category filters with the library's field map. The default filter prefix is
     * the localized category label.
     */
    private void openEditCategoriesDialog(LocalLibrary library, WebPagesController.WebPageViewBodyModel body) {
        LibraryFiltersDialog dialog = new LibraryFiltersDialog(body.categories(), null, ModelUtils.getFieldsMap(library.getUuid()));
        dialog.getController().setDefaultFilterPrefix(CommonStrings.getString("field.property.charts.category"));
        dialog.setTitle(CommonStrings.getString("categories"));
        dialog.showAndWait().ifPresent(categories -> {
            // `setAll` replaces the list contents in place, so anything observing
            // `body.categories()` keeps working.
            body.categories().setAll(categories);
        });
    }

    private void openFilterDialog(LocalLibrary library, WebPagesController.WebPageViewBodyModel body) {
        // Edits a fresh filter when the body has none.
        FilterDialog filterDialog = new FilterDialog(body.filter().get() != null ? body.filter().get() : LibraryFilter.create(), ModelUtils.getFieldsMap(library.getUuid()));
        filterDialog.getController().hideFilterName();
        filterDialog.showAndWait().ifPresent(lf -> {
            // A filter that uses no fields is stored as null, which the summary then shows as
            // "none".
            body.filter().set(lf.getUsedFieldUUIDs().isEmpty() ? null : lf);
        });
    }

    /**
     * Lookup and subheader fields cannot be used in a view.
     */
    private boolean isCanBeInView(FieldTemplate f) {
        return !(f.getController() instanceof LookupFieldController)
                && !(f.getController() instanceof SubheaderFieldController);
    }
}
