package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.script.RelationAttributesScriptSource;

import org.mozilla.javascript.ScriptableObject;

/**
 * Script wrapper of an entry whose link attributes can be reached through attr().
 */
public abstract class JSEntryBase extends ScriptableObject {

    public abstract JSEntryBase setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource);
}
