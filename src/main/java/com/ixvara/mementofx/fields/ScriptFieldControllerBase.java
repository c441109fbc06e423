/*
 * Base for computed field types. Subclasses supply an evaluator, and the template's string content
 * holds their CalcOptions serialized as JSON through the shared Gson. Card views show the string
 * value as a wrapping, justified label.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.script.IScriptEvaluator;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang3.StringUtils;

public abstract class ScriptFieldControllerBase extends FieldControllerBase  {
    public abstract IScriptEvaluator createEvaluator(FieldTemplate template);

    public CalcOptions getCalcOptions(FieldTemplate fieldTemplate) {
        // Each call parses a fresh object, so changes must be written back with setCalcOptions. A
        // null or empty string yields the defaults.
        return StringUtils.isEmpty(fieldTemplate.getContent().getStringContent()) ? createDefaultCalcOptions() :
                ModelUtils.gson.fromJson(fieldTemplate.getContent().getStringContent(), CalcOptions.class);
    }

    protected CalcOptions createDefaultCalcOptions() {
        return new CalcOptions();
    }

    protected void setCalcOptions(FieldTemplate fieldTemplate, CalcOptions calcOptions) {
        fieldTemplate.getContent().setStringContent(ModelUtils.gson.toJson(calcOptions));
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Empty only when both the real and the string result are missing. A result of 0.0 with no
        // text still counts as filled.
        return field.getContent().getRealContent() == null && StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = new Label(getStringValue(field));
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:14;");

        return label;
    }
}
