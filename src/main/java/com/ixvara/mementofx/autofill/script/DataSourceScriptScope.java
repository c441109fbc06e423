package com.ixvara.mementofx.autofill.script;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.TriggerScriptScope;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scope of a script data source. The script reads the search text from the global "query" and
 * hands back its products with result(products[, extra]); extra, a function of a product id,
 * fetches the details of the product the user picks.
 */
public class DataSourceScriptScope extends TriggerScriptScope {
    private Object result;
    private Function extraFunction;

    public DataSourceScriptScope(LocalLibrary library) {
        super(library);
    }

    @Override
    public void init(Scriptable scope) {
        result = null;
        super.init(scope);
        defineFunctionProperties(new String[]{"result"}, DataSourceScriptScope.class, ScriptableObject.DONTENUM);
    }

    public void result(Object products, Object extra) {
        this.result = products;
        this.extraFunction = extra instanceof Function ? (Function) extra : null;
    }

    public Object getResult() {
        return result;
    }

    public Function getExtraFunction() {
        return extraFunction;
    }
}
