/*
 * Settings for a form-type web page, built on the shared settings base, whose init runs first.
 * Only when the page body is a form body does it set up the field picker (limited to importable
 * fields and subheaders), bind the title, subtitle, description and success message both ways,
 * offer the two field-label modes, and hand theme choice and theme details to the body. For any
 * other body type these controls are left unbound.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class WebPageFormSettingsController extends WebPageSettingsControllerBase {

    public TextArea formDescription;
    public TextArea formSuccessMessage;
    public ChoiceBox<Integer> fieldLabelChoiceBox;
    public TextField formTitle;
    public ChoiceBox<String> themeChoiceBox;
    public WebPageThemeSettingsController themeSettingsController;
    public TextField formSubtitle;

    /**
     * A field qualifies when its controller is an imported-field type or a subheader. All other
     * field kinds are hidden from the picker.
     */
    private boolean isCanBeInForm(FieldTemplate f) {
        return f.getController() instanceof IImportedField || f.getController() instanceof SubheaderFieldController;
    }

    @Override
    public void init(LocalLibrary library, WebPagesController webPagesController, WebPagesController.WebPageModelObservable page) {
        // The shared setup must come first, before the form-specific wiring.
        super.init(library, webPagesController, page);
        if (page.body().get() instanceof WebPagesController.WebPageFormBodyModel body) {
            this.fieldSelectionController.init(
                    library,
                    body.fields(),
                    "sort.available_fields",
                    "report.fields.display",
                    this::isCanBeInForm
            );
            this.formDescription.textProperty().bindBidirectional(body.desc());
            this.formTitle.textProperty().bindBidirectional(body.title());
            this.formSubtitle.textProperty().bindBidirectional(body.subtitle());
            this.formSuccessMessage.textProperty().bindBidirectional(body.success());
            this.fieldLabelChoiceBox.setItems(FXCollections.observableArrayList(0, 1));
            this.fieldLabelChoiceBox.setConverter(TextUtils.<Integer>creteStringConverter(i -> CommonStrings.getString("web.page.form.field.label."+i)));
            // The items are exactly 0 and 1, so the stored label mode and its index coincide.
            this.fieldLabelChoiceBox.getSelectionModel().select(body.fieldLabel().get());
            // Added after the initial selection, so the preselection writes nothing back to the
            // body.
            this.fieldLabelChoiceBox.getSelectionModel().selectedItemProperty().addListener((observableValue, integer, newValue) -> body.fieldLabel().set(newValue));
            UIUtils.setupChoiceBox(this.themeChoiceBox, "web.page.theme.", FXCollections.observableArrayList("system","light","dark"), body.theme());
            themeSettingsController.init(body.themeSettings());
        }
    }
}
