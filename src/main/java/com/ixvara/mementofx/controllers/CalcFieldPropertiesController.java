/*
 * Binds a calc field template's options to an expression area, a result-type choice and a
 * decimal-places choice. setScriptOptions loads the options from the template, fills each control,
 * and then adds listeners that pass the updated options to the saver on every change. The field
 * menu inserts references to the library's other fields at the caret. The decimal-places choice is
 * disabled unless the result type is number or currency.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.JavaScriptFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;

/**
 * Edits a calc field: its expression (fields are referenced as #{Field name}, in a JavaScript field
 * as field('Field name')), result type and decimal places. Every change is handed to the saver at once.
 */
public class CalcFieldPropertiesController {
    public MenuButton fieldsButton;
    public TextArea expression;
    public ChoiceBox<Integer> resultType;
    public ChoiceBox<Integer> realScale;

    private CalcOptions options;
    private Consumer<CalcOptions> saver;

    /**
     * Each control is filled before its listener is added, so loading the stored values does not
     * call the saver.
     */
    public void setScriptOptions(FieldTemplate template, Consumer<CalcOptions> saver, ILibraryFieldsGetter fieldsGetter) {
        this.options = CalcOptions.fromTemplate(template);
        this.saver = saver;

        expression.setText(options.getExpression());
        // Every keystroke in the expression triggers a save, not only when editing ends.
        expression.textProperty().addListener((observable, oldText, text) -> save(options.setExpression(text)));

        resultType.getItems().setAll(Arrays.asList(CalcOptions.RESULT_NUMBER, CalcOptions.RESULT_INTEGER, CalcOptions.RESULT_CURRENCY,
                CalcOptions.RESULT_DATE, CalcOptions.RESULT_TIME, CalcOptions.RESULT_STRING));
        // Labels come from resource keys built from the type code, such as "field.calc.result."
        // followed by the code.
        resultType.setConverter(TextUtils.creteStringConverter(type -> CommonStrings.getString("field.calc.result." + type)));
        resultType.setValue(options.getResultType());
        resultType.valueProperty().addListener((observable, oldType, type) -> save(options.setResultType(type)));

        // Offers 0 through 10 inclusive, which is 11 choices.
        realScale.getItems().setAll(IntStream.rangeClosed(0, 10).boxed().collect(Collectors.toList()));
        realScale.setValue(options.getRealScale());
        realScale.valueProperty().addListener((observable, oldScale, scale) -> save(options.setRealScale(scale)));
        // Decimal places apply to number and currency results only.
        realScale.disableProperty().bind(resultType.valueProperty().isNotEqualTo(CalcOptions.RESULT_NUMBER)
                .and(resultType.valueProperty().isNotEqualTo(CalcOptions.RESULT_CURRENCY)));

        // The menu is refilled when it opens, so fields added meanwhile are offered too.
        fillFieldsMenu(template, fieldsGetter);
        fieldsButton.setOnShowing(event -> fillFieldsMenu(template, fieldsGetter));
    }

    private void fillFieldsMenu(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        // The field being edited is left out by identity, so it is never offered as a reference to
        // itself.
        fieldsButton.getItems().setAll(fieldsGetter.getFields().stream()
                .filter(f -> f != template)
                .map(f -> {
                    MenuItem item = new MenuItem(f.getTitle());
                    // In a JavaScript field, single quotes in the title are escaped: a field
                    // titled Bob's inserts field('Bob\'s'), while other fields insert #{Bob's}.
                    // replaceSelection replaces any selected text, or inserts at the caret.
                    item.setOnAction(e -> expression.replaceSelection(template.getController() instanceof JavaScriptFieldController
                            ? "field('" + f.getTitle().replace("'", "\\'") + "')" : "#{" + f.getTitle() + "}"));
                    return item;
                }).collect(Collectors.toList()));
    }

    /**
     * The saver receives whatever the option setter returned.
     */
    private void save(CalcOptions options) {
        saver.accept(options);
    }
}
