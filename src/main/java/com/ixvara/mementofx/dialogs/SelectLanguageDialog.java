/*
 * Lets the user pick the interface language from the languages the language manager provides and
 * returns the chosen Locale on OK, or null otherwise. Entries are sorted and labelled by their
 * names in the current language, each followed by the English name in parentheses. The static
 * helper builds those names, adding the script or else the country after a dash.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class SelectLanguageDialog extends Dialog<Locale> {

    public SelectLanguageDialog() {
        var currentLang = LanguageManager.GET.getLangLocale();
        // Sorts by language name as written in the current language, so the order changes with the
        // active language.
        var languages = Arrays.stream(LanguageManager.GET.getLanguages()).sorted(Comparator.comparing((l) -> l.getDisplayLanguage(currentLang))).toList();

        var langChoiceBox = new ChoiceBox<Locale>();
        langChoiceBox.getItems().setAll(languages);
        langChoiceBox.getSelectionModel().select(currentLang);
        // For British English viewed from an English interface this gives "English - United
        // Kingdom (English - United Kingdom)"; the parenthesised part always uses US English so
        // users can find their language in any interface language.
        langChoiceBox.setConverter(TextUtils.creteStringConverter(
                (locale) -> displayNameDash(locale, currentLang) + " (" + displayNameDash(locale, Locale.US) + ")"));
        langChoiceBox.setPrefWidth(310);
        // create a grid to layout the UI components of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        grid.addRow(0, new Label(CommonStrings.getString("language")), langChoiceBox);
        getDialogPane().setContent(grid);

        setTitle(CommonStrings.getString("language"));

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        MementoApp.app.initTheme(this);
        // Returns the selected Locale only for an OK-type button; Cancel or closing without a
        // button gives null.
        setResultConverter(bt -> {
            var buttonData = bt == null ? null : bt.getButtonData();
            return buttonData == ButtonBar.ButtonData.OK_DONE
                    ? langChoiceBox.getSelectionModel().getSelectedItem()
                    : null;
        });
    }

    /**
     * The script takes priority over the country: a locale with both shows only the script, one
     * with neither shows the bare language name, e.g. "en" gives "English".
     */
    static String displayNameDash(Locale locale, Locale displayLocale){
        var language = locale.getDisplayLanguage(displayLocale);
        String qualifier = null;
        if(!locale.getScript().isEmpty()){
            qualifier = locale.getDisplayScript(displayLocale);
        }
        else if(!locale.getCountry().isEmpty()){
            qualifier = locale.getDisplayCountry(displayLocale);
        }

        return qualifier == null ? language : language + " - " + qualifier;
    }
}
