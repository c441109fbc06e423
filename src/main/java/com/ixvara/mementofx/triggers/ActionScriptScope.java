/*
 * Extends the trigger scope with one more global function that gives the script the entries the
 * action was started on. setSelectedEntries copies the given collection. Each call to
 * selectedEntries() wraps those entries afresh through createJSEntry into a new script list.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scope of an action: besides the trigger functions, selectedEntries() gives the entries the
 * action was run on.
 */
public class ActionScriptScope extends TriggerScriptScope {
    /**
     * Starts empty, so selectedEntries() returns an empty list until setSelectedEntries is called.
     */
    private List<Entry> selectedEntries = new ArrayList<>();

    public ActionScriptScope(LocalLibrary library) {
        super(library);
    }

    @Override
    public void init(Scriptable scope) {
        super.init(scope);
        // Registered after the parent's init so the trigger functions exist first. The new
        // function is hidden from enumeration.
        defineFunctionProperties(new String[]{"selectedEntries"}, ActionScriptScope.class, ScriptableObject.DONTENUM);
    }

    public ActionScriptScope setSelectedEntries(Collection<Entry> entries) {
        // Copying means later changes to the caller's collection do not alter what the script
        // sees.
        this.selectedEntries = new ArrayList<>(entries);
        return this;
    }

    public ScriptableList selectedEntries() {
        return new ScriptableList(this, selectedEntries.stream().map(this::createJSEntry).collect(Collectors.toList()));
    }
}
