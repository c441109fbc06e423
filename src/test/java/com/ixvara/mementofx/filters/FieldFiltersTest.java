/*
 * Checks one filter rule per field type: text, real, boolean, single choice and multiple choice.
 * Each rule is parsed from JSON into the class the controller's filter creates by default, as a
 * saved filter would be read. Each rule is tested on a field that should match and on one that
 * should not.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.resources.CommonStrings;

import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each field type's filter, with a rule read as a saved filter stores it, picks the matching entries.
 */
class FieldFiltersTest {
    /**
     * A random library id keeps these templates apart from any library other tests create.
     */
    private static final String LIB = UUID.randomUUID().toString();

    @BeforeAll
    static void strings() {
        CommonStrings.GET.init(key -> key);
    }

    /**
     * Only the class of the default rules object is used, as the target type for Gson.
     */
    private static IFilterRules rule(FieldTemplate template, String json) {
        return ModelUtils.gson.fromJson(json, template.getController().getFilter().createDefaultRules().getClass());
    }

    /**
     * The setter fills a fresh content before it is wrapped with the template, so one lambda
     * decides the field's value.
     */
    private static EntryField field(FieldTemplate template, Consumer<FieldContent> setter) {
        FieldContent content = new FieldContent();
        setter.accept(content);
        return new EntryField(template, content);
    }

    private static FieldTemplate template(String uuid, FieldControllerBase controller) {
        // The id doubles as the field name.
        return new FieldTemplate(uuid, uuid, controller, LIB);
    }

    @Test
    void filtersMatchEntries() {
        FieldTemplate text = template("text", new StringFieldController());
        // "OK" matches "all ok here", so the contains test ignores case.
        IFilterRules contains = rule(text, "{\"text\":\"OK\",\"conditionType\":0}");
        assertTrue(contains.test(field(text, c -> c.setStringContent("all ok here"))));
        assertFalse(contains.test(field(text, c -> c.setStringContent("failed"))));

        FieldTemplate price = template("price", new RealFieldController());
        // With v of 3, the value 4.5 passes and 2.0 fails; a field with no real content set also
        // fails.
        IFilterRules greater = rule(price, "{\"v\":3,\"t\":1}");
        assertTrue(greater.test(field(price, c -> c.setRealContent(4.5))));
        assertFalse(greater.test(field(price, c -> c.setRealContent(2.0))));
        assertFalse(greater.test(field(price, c -> {})));

        FieldTemplate done = template("done", new BooleanFieldController());
        IFilterRules checked = rule(done, "{\"v\":true}");
        // A boolean is checked when its int content is 1.
        assertTrue(checked.test(field(done, c -> c.setIntContent(1))));
        assertFalse(checked.test(field(done, c -> c.setIntContent(0))));

        SingleChoiceFieldController single = new SingleChoiceFieldController();
        FieldTemplate color = template("color", single);
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        items.create("Red");
        // Choice codes come from the items list, so the rule holds the code the list gave "Green",
        // not a literal.
        int green = items.create("Green").code;
        single.saveItems(color, items.list());
        IFilterRules isGreen = rule(color, "{\"c\":[" + green + "]}");
        assertTrue(isGreen.test(field(color, c -> c.setIntContent(green))));
        // Any code other than Green's, here the one just below it, does not match.
        assertFalse(isGreen.test(field(color, c -> c.setIntContent(green - 1))));

        FieldTemplate tags = template("tags", new MultiChoiceFieldController());
        IFilterRules anyOf = rule(tags, "{\"c\":[2,5]}");
        // The multi-choice content is a comma-separated list of codes; "1,5" shares 5 with the
        // rule's [2,5], while "1,3" shares none.
        assertTrue(anyOf.test(field(tags, c -> c.setStringContent("1,5"))));
        assertFalse(anyOf.test(field(tags, c -> c.setStringContent("1,3"))));
    }
}
