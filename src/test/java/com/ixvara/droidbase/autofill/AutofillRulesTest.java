/*
 * Checks AutofillRules: that getJson and fromJson carry the source code and the field mappings
 * through a round trip, keeping field order, and that removeFieldNumber drops mappings by field
 * number.
 */
package com.ixvara.droidbase.autofill;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AutofillRulesTest {

    @Test
    void jsonRoundTripKeepsSourceAndFieldOrder() {
        AutofillRules rules = new AutofillRules();
        rules._sourceCode = "google_books";
        rules.addAutoFillField("title", 2);
        rules.addAutoFillField("author", 3);
        // Adding "title" again replaces its number 2 with 5 but keeps its first place, so the map
        // reads title=5, author=3 with title first, and numbers come back as strings.
        rules.addAutoFillField("title", 5);

        AutofillRules back = AutofillRules.fromJson(rules.getJson());
        assertEquals("google_books", back.getSourceCode());
        assertEquals(Map.of("title", "5", "author", "3"), back.getAutofillMap());
        assertEquals("title", back.getAutofillMap().keySet().iterator().next());
        assertEquals("", back.getOptionsJson());
        // JSON without the expected content, and an empty string, both give null rather than an
        // empty rule set.
        assertNull(AutofillRules.fromJson("{\"m\":[]}"));
        assertNull(AutofillRules.fromJson(""));
    }

    @Test
    void removeFieldNumberDropsEveryMapping() {
        AutofillRules rules = new AutofillRules();
        rules.addAutoFillField("a", 1);
        rules.addAutoFillField("b", 1);
        rules.addAutoFillField("c", 2);
        // Two keys share field 1, so both go and true is returned; field 7 matches nothing, so
        // false.
        assertTrue(rules.removeFieldNumber(1));
        assertEquals(Map.of("c", "2"), rules.getAutofillMap());
        assertFalse(rules.removeFieldNumber(7));
    }
}
