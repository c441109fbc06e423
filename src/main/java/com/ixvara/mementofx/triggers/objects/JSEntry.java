/*
 * Exposes one Entry model to trigger scripts, and init must supply it before any member is used.
 * Reads go through each field's controller, and writes go through that controller's parser and
 * then saveIfPersist. The persist flag chooses between storing the entry and flagging a push on
 * the TriggerScriptScope, or only updating it in memory.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.triggers.TriggerScriptScope;

import java.util.Date;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSEntry extends JSEntryBase
{
    protected Entry entry;
    /**
     * JSLibrary.create turns this off while filling a new entry so each set does not store a
     * half-built entry.
     */
    private boolean persist = true;
    private RelationAttributesScriptSource attributesScriptSource;

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    @Override
    public String getClassName() {
        return "Entry";
    }

    public void init(Entry entry) {
        this.entry = entry;
    }

    @JSGetter
    public Boolean favorite() {
        return Database.DB.favorites(entry.getLibUUID()).contains(entry.getUUID());
    }

    /**
     * Status 1 counts as deleted; every other status reads false.
     */
    @JSGetter
    public Boolean deleted() {
        return entry.getStatus() == 1;
    }

    @JSGetter
    public String title() {
        return entry.getTitle();
    }

    @JSGetter
    public String name() {
        return title();
    }

    @JSGetter
    public String description() {
        return entry.getHint();
    }

    /**
     * The controller builds the JavaScript form of the value and also receives this wrapper; an
     * unknown name raises a script TypeError.
     */
    @JSFunction
    public Object field(String name) {
        EntryField field = entry.getFieldByName(name);
        if (field == null) {
            throw ScriptRuntime.typeError("Field "+name+" not found");
        }
        return field.getTemplate().getController().getJavaScriptValue(field, this);
    }

    @JSFunction
    public void set(String name, Object value)
    {
        // JSLibrary.create passes values through Context.toString, which turns JavaScript null and
        // undefined into the strings "null" and "undefined", so both map back to null.
        if ("null".equals(value) || "undefined".equals(value)) {
            value = null;
        }

        EntryField field = entry.getFieldByName(name);
        if (field == null) {
            throw ScriptRuntime.typeError("Can't set value '"+value+"' to field "+name);
        }
        try {
            // The controller must implement IImportedField; a parse failure raises the same
            // TypeError as an unknown field.
            IFieldParser parser = ((IImportedField)field.getTemplate().getController()).getFieldParser();
            parser.parseJavaScript(field, value);
            saveIfPersist();
        } catch (IFieldParser.FieldParseException e) {
            throw ScriptRuntime.typeError("Can't set value '"+value+"' to field "+name);
        }
    }

    /**
     * With persist off, only the title is rebuilt, so it still reflects the new field values in
     * memory.
     */
    public void saveIfPersist() {
        if (persist) {
            entry.persist();
            setNeedPush();
        } else {
            entry.buildTitle();
        }
    }

    /**
     * Needs the top-level scope to be a TriggerScriptScope; JSLibrary.createJSEntry sets that
     * parent.
     */
    private void setNeedPush() {
        ((TriggerScriptScope)ScriptableObject.getTopLevelScope(this)).setNeedPush(true);
    }

    /**
     * Only a "Link to entry" field is accepted; anything else raises a TypeError. With persist
     * off, the new link stays in memory only.
     */
    @JSFunction
    public void link(String name, JSEntry rel)
    {
        EntryField field = entry.getFieldByName(name);
        if (field != null && field.getTemplate().getController() instanceof LinkToEntryFieldController)
        {
            ((LinkToEntryFieldController)field.getTemplate().getController()).addEntry(field, rel.entry.getUUID());
            if (persist) {
                entry.persist();
                setNeedPush();
            }
        }
        else {
            throw ScriptRuntime.typeError("Please, specify \"Link to entry\" field");
        }
    }

    /**
     * Removes rel's UUID straight from the field content, with the same field check and persist
     * rule as link.
     */
    @JSFunction
    public void unlink(String name, JSEntry rel)
    {
        EntryField field = entry.getFieldByName(name);
        if (field != null && field.getTemplate().getController() instanceof LinkToEntryFieldController)
        {
            field.getContent().removeRef(rel.entry.getUUID());
            if (persist) {
                entry.persist();
                setNeedPush();
            }
        }
        else {
            throw ScriptRuntime.typeError("Please, specify \"Link to entry\" field");
        }
    }

    @JSGetter
    public String author() {
        return entry.getAuthor();
    }

    @JSGetter
    public Date creationTime() {
        return entry.getCreationTime();
    }

    @JSGetter
    public Date lastModifiedTime() {
        return entry.getLastModifiedTime();
    }

    /**
     * With persist off, ScriptHelper.calc runs on the in-memory entry only.
     */
    @JSFunction
    public void recalc() {
        if (persist) {
            entry.persist();
            setNeedPush();
        } else {
            new ScriptHelper().calc(entry);
        }
    }

    public JSEntry setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource) {
        this.attributesScriptSource = attributesScriptSource;
        return this;
    }

    /**
     * Only wrappers given a RelationAttributesScriptSource support this; writing also needs
     * isSupportSet.
     */
    @JSFunction
    public Object attr(String name) {
        if (attributesScriptSource != null) {
            return attributesScriptSource.get(this, getEntry(), name);
        }
        throw ScriptRuntime.typeError("This entry instance does not support attr method");
    }

    @JSFunction
    public void setAttr(String name, Object value) {
        if (attributesScriptSource != null && attributesScriptSource.isSupportSet()) {
            attributesScriptSource.set(this, getEntry(), name, value);
        } else {
            throw ScriptRuntime.typeError("This entry instance does not support setAttr method");
        }
    }

    //utils

    public Entry getEntry() {
        return entry;
    }
}
