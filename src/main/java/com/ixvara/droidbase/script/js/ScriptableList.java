package com.ixvara.droidbase.script.js;

import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;

/**
 * A Java list handed to scripts as a real JavaScript array (length, index access, forEach, map...).
 */
public class ScriptableList extends NativeArray {

    public ScriptableList(Scriptable scope, List<?> items) {
        super(items.toArray());
        ScriptRuntime.setBuiltinProtoAndParent(this, scope, TopLevel.Builtins.Array);
    }
}
