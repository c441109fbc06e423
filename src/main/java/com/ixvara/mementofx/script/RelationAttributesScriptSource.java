/*
 * Exposes a relation's attribute fields to Rhino scripts by name. For each access, attributeSource
 * computes the entry's attribute fields, and the one matched by title ignoring case is used. get
 * converts the field through its template's controller. set parses the script value into the field
 * and then passes the field and the source to saver. Without a saver, the attributes are read-only
 * and set does nothing.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IImportedField;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class RelationAttributesScriptSource {
    private Callback<Entry, List<EntryField>> attributeSource;
    private BiConsumer<EntryField, Callback<Entry, List<EntryField>>> saver;

    public RelationAttributesScriptSource(Callback<Entry, List<EntryField>> attributeSource, BiConsumer<EntryField, Callback<Entry, List<EntryField>>> saver) {
        this.attributeSource = attributeSource;
        this.saver = saver;
    }

    /**
     * When several titles match, the first in list order wins; the method returns null when none
     * match.
     */
    private EntryField findAttrField(List<EntryField> attrFields, String name) {
        for (EntryField f : attrFields) {
            if (f.getTemplate().getTitle().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    public Object get(Scriptable scope, Entry entry, String name) {
        final EntryField attrField = findAttrField(scope, entry, name);
        return attrField.getTemplate().getController().getJavaScriptValue(attrField, scope);
    }

    @NotNull
    public EntryField findAttrField(Scriptable scope, Entry entry, String name) {
        // The list is fetched fresh on each lookup, so every get or set calls attributeSource
        // once.
        List<EntryField> attrFields = attributeSource.call(entry);
        EntryField attrField = findAttrField(attrFields, name);
        if (attrField == null) {
            // Throws the script engine's not-found error instead of returning null, which is why
            // this overload can be marked @NotNull.
            throw ScriptRuntime.notFoundError(scope, name);
        }
        return attrField;
    }

    public void set(Scriptable scope, Entry entry, String name, Object value) {
        // Writes are silently ignored when no saver was given, so a script sees no error.
        if (!isSupportSet()) {
            return;
        }

        final EntryField attrField = findAttrField(scope, entry, name);

        // This cast expects the field's controller to implement IImportedField; any other
        // controller raises ClassCastException here.
        final IFieldParser parser = ((IImportedField)attrField.getTemplate().getController()).getFieldParser();
        try {
            parser.parseJavaScript(attrField, value);
        } catch (IFieldParser.FieldParseException e) {
            // A parse failure is turned into a script TypeError that names the value and the
            // attribute.
            throw ScriptRuntime.typeError("Can't set value '" + value + "' to attribute " + name + " : " + e.getMessage());
        }

        // The saver runs only after a successful parse and receives the source so that it can
        // locate the field's owner.
        saver.accept(attrField, attributeSource);
    }

    public boolean isSupportSet() {
        return saver != null;
    }
}
