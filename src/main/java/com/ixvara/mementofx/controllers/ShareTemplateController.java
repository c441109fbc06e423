/*
 * Collects what is needed to publish templates to the catalog. initialize fills the category
 * choice with the numbers 0 to 14, shown by their localized names. init then stores the icon and
 * body and prefills the title. getDisableOK tells when the form is incomplete. getTemplateItem
 * snapshots the form, the stored icon and body, and the current UI language into an immutable
 * ShareTemplateItem.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.BooleanBinding;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * Form to publish a library's templates in the catalog: title, description and one of the
 * numbered catalog categories.
 */
public class ShareTemplateController implements Initializable {
    public TextField title;
    public TextArea description;
    public ChoiceBox<Integer> category;

    /**
     * Not shown in the form; init keeps it, like bodyJson, only to copy into the item.
     */
    private String icon;
    private String bodyJson;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The same numbered categories 0 to 14 the catalog lists.
        category.getItems().setAll(IntStream.range(0, 15).boxed().collect(Collectors.toList()));
        // Each number is looked up as a resource key, so category 3 is shown as the string for
        // catalog.cat.3.
        category.setConverter(TextUtils.creteStringConverter(cat -> CommonStrings.getString("catalog.cat." + cat)));
    }

    /**
     * Writes into the title control, so it must run after the controls are injected.
     */
    public void init(String libraryTitle, String icon, String bodyJson) {
        this.icon = icon;
        this.bodyJson = bodyJson;
        title.setText(libraryTitle);
    }

    /**
     * True while the title is empty or no category is picked; a whitespace-only title counts as
     * filled.
     */
    public BooleanBinding getDisableOK() {
        return title.textProperty().isEmpty().or(category.valueProperty().isNull());
    }

    /**
     * category.getValue() is unboxed to int, so calling this with no category picked throws
     * NullPointerException.
     */
    public ShareTemplateItem getTemplateItem() {
        return new ShareTemplateItem(bodyJson, title.getText(), description.getText(), category.getValue(), icon,
                LanguageManager.GET.getLangLocale().getLanguage());
    }

    public static class ShareTemplateItem {
        private final String bodyJson;
        private final String title;
        private final String desc;
        private final int cat;
        private final String icon;
        private final String lang;

        public ShareTemplateItem(String bodyJson, String title, String desc, int cat, String icon, String lang) {
            this.bodyJson = bodyJson;
            this.title = title;
            this.desc = desc;
            this.cat = cat;
            this.icon = icon;
            this.lang = lang;
        }

        public String getBodyJson() {
            return bodyJson;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public int getCat() {
            return cat;
        }

        public String getIcon() {
            return icon;
        }

        public String getLang() {
            return lang;
        }
    }
}
