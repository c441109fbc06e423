/*
 * Filter rules are serializable predicates that decide whether an EntryField passes, and can
 * render themselves as JSON.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Правила фильтрации у каждого контроллера/типа поля - свои
 */
public interface IFilterRules extends Serializable, Predicate<EntryField> {
    default String toJson() {
        // Gson uses the runtime class of this, so each implementing rule type writes its own
        // fields.
        return ModelUtils.gson.toJson(this);
    }
}
