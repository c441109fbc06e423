package com.ixvara.mementofx.script;

import com.ixvara.mementofx.db.models.Entry;

/**
 * Computes one calculated field of an entry and stores the result in that field.
 */
public interface IScriptEvaluator {
    void evaluate(Entry entry);
}
