/*
 * Evaluates calc and JavaScript fields over a freshly built entry and checks the content they
 * write into their own field. The options (an expression, plus result type and scale) are stored
 * as JSON in the result field's template content. The evaluator then fills the entry's field that
 * carries the result template's number.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.CalcFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.JavaScriptFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A calc field computes its value from the entry's other fields.
 */
class CalcEvaluatorTest {
    /**
     * One controller serves every calc case, while createEvaluator is called anew for each result
     * template.
     */
    private static final CalcFieldController calc = new CalcFieldController();

    @BeforeAll
    static void strings() {
        CommonStrings.GET.init(key -> key);
    }

    private static FieldTemplate template(int number, String title, FieldControllerBase controller) {
        // The key is derived from the number, so 3 gives f3, while expressions refer to fields by
        // title.
        FieldTemplate template = new FieldTemplate("f" + number, title, controller, "lib");
        template.setNumber(number);
        return template;
    }

    private static FieldContent evaluate(CalcOptions options) {
        FieldTemplate price = template(1, "Price", new RealFieldController());
        FieldTemplate count = template(2, "Count", new IntFieldController());
        FieldTemplate name = template(3, "Name", new StringFieldController());
        FieldTemplate result = template(4, "Result", calc);
        // The calc options travel as JSON in the template's string content.
        result.getContent().setStringContent(ModelUtils.gson.toJson(options));

        FieldContent priceValue = new FieldContent();
        priceValue.setRealContent(2.5);
        FieldContent countValue = new FieldContent();
        countValue.setIntContent(4);
        FieldContent nameValue = new FieldContent();
        nameValue.setStringContent("Bob");
        Entry entry = Entry.create(Arrays.asList(new EntryField(price, priceValue), new EntryField(count, countValue),
                new EntryField(name, nameValue), new EntryField(result, new FieldContent())), "lib");

        // Fills field 4, the calc field, which starts with empty content.
        calc.createEvaluator(result).evaluate(entry);
        return entry.getField(4).getContent();
    }

    @Test
    void formulaComputesFromOtherFields() {
        // Price times Count is 2.5 * 4 = 10.0, stored as a real.
        assertEquals(10.0, evaluate(new CalcOptions().setExpression("#{Price} * #{Count}")).getRealContent());
        // The lowercase price still matches the Price field, giving 2.5 * (4 + 1) = 12.5.
        assertEquals(12.5, evaluate(new CalcOptions().setExpression("#{price} * (#{Count} + 1)")).getRealContent());

        FieldContent text = evaluate(new CalcOptions().setExpression("'Hi ' + #{Name}").setResultType(CalcOptions.RESULT_STRING));
        assertEquals("Hi Bob", text.getStringContent());
        // A string result leaves the real content empty.
        assertNull(text.getRealContent());

        FieldContent error = evaluate(new CalcOptions().setExpression("#{Missing} + 1"));
        assertNull(error.getRealContent());
        // An unknown field reference yields no number, but leaves some text in the string content.
        assertNotNull(error.getStringContent());
    }

    @Test
    void javaScriptNumberShowsOnce() {
        JavaScriptFieldController js = new JavaScriptFieldController();
        FieldTemplate count = template(1, "Count", new IntFieldController());
        FieldTemplate result = template(2, "Result", js);
        result.getContent().setStringContent(ModelUtils.gson.toJson(
                new CalcOptions().setExpression("field('Count') * 3").setResultType(CalcOptions.RESULT_NUMBER).setRealScale(0)));
        FieldContent countValue = new FieldContent();
        countValue.setIntContent(21);
        Entry entry = Entry.create(Arrays.asList(new EntryField(count, countValue),
                new EntryField(result, new FieldContent())), "lib");

        js.createEvaluator(result).evaluate(entry);
        // 21 * 3 = 63, shown once and without a decimal part.
        assertEquals("63", js.getStringValue(entry.getField(2)));
    }
}
