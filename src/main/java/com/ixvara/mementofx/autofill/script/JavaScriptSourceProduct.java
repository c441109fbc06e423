package com.ixvara.mementofx.autofill.script;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Undefined;

/**
 * A product made by a script data source from a JavaScript object: "id", "title", "desc" and
 * "thumb" describe the suggestion; every key is also a value the autofill rules can map.
 */
public class JavaScriptSourceProduct extends SourceProduct {

    /**
     * Null for anything that is not a JavaScript object.
     */
    public static SourceProduct create(Object obj) {
        if (!(obj instanceof NativeObject)) {
            return null;
        }
        JavaScriptSourceProduct product = new JavaScriptSourceProduct();
        product.parse(obj);
        return product;
    }

    public void parse(Object obj) {
        if (!(obj instanceof NativeObject)) {
            return;
        }
        for (Map.Entry<Object, Object> e : ((NativeObject) obj).entrySet()) {
            String key = String.valueOf(e.getKey());
            String value = e.getValue() == null || e.getValue() instanceof Undefined ? null : Context.toString(e.getValue());
            addValue(key, value);
            switch (key) {
                case "id": setId(value); break;
                case "title": setTitle(value); break;
                case "desc": setHint(value); break;
                case "thumb": setImageURL(value); break;
            }
        }
    }
}
