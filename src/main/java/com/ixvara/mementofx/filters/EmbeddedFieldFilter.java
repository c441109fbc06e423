package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.ModelUtils;

/**
 * Filter for embedded object fields: the rule tests the names and descriptions of the objects.
 */
public class EmbeddedFieldFilter extends StringFieldFilter {
    @Override
    public StringFieldFilterRule createDefaultRules() {
        return new LibraryFilterEmbeddedObjectRules();
    }

    public static class LibraryFilterEmbeddedObjectRules extends StringFieldFilterRule {
        public static LibraryFilterEmbeddedObjectRules parse(String json) {
            return ModelUtils.gson.fromJson(json, LibraryFilterEmbeddedObjectRules.class);
        }
    }
}
