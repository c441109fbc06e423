/*
 * Exposes a linked entry's relation attributes to scripts by name. Both get and set find the
 * attribute field by a case-insensitive title match in the list that the attribute source callback
 * builds for the entry, and throw a script not-found error when there is no match. get turns the
 * field into a JavaScript value through its template's controller. set parses the script value
 * into the field through the controller's field parser, then passes the field and the source to
 * the saver. Writing works only when a saver was supplied; otherwise set returns without doing
 * anything.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.fields.IImportedField;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class RelationAttributesScriptSource {

  private Callback<AttributeSource.IAttributesHostObject, List<EntryField>> attributeSource;
  private BiConsumer<EntryField, Callback<AttributeSource.IAttributesHostObject, List<EntryField>>> saver;

  public RelationAttributesScriptSource(Callback<AttributeSource.IAttributesHostObject, List<EntryField>> attributeSource,
                                        BiConsumer<EntryField, Callback<AttributeSource.IAttributesHostObject, List<EntryField>>> saver) {
    this.attributeSource = attributeSource;
    this.saver = saver;
  }

  /**
   * Linear scan that returns the first field whose template title matches ignoring case, so with
   * duplicate titles the earlier field wins; returns null when nothing matches.
   */
  private EntryField findAttrField(List<EntryField> attrFields, String name) {
    for(EntryField f : attrFields) {
      if (f.getTemplate().getTitle().equalsIgnoreCase(name)) {
        return f;
      }
    }
    return null;
  }

  public Object get(Scriptable scope, Entry entry,  String name) {
    EntryField attrField = findAttrField(scope, entry, name);
    return attrField.getTemplate().getController().getJavaScriptValue(attrField, scope);
  }

  @NotNull
  public EntryField findAttrField(Scriptable scope, Entry entry, String name) {
    // The callback rebuilds the list on every lookup, so each get or set sees the attribute
    // contents the source produces at that moment.
    List<EntryField> attrFields = attributeSource.call(entry);
    EntryField attrField = findAttrField(attrFields, name);
    if (attrField == null) {
      throw ScriptRuntime.notFoundError(scope, name);
    }
    return attrField;
  }

  public void set(Scriptable scope, Entry entry, String name, Object value) {
    if (!isSupportSet()) return;

    EntryField attrField = findAttrField(scope, entry, name);
    // The cast requires the attribute's controller to implement IImportedField; any other
    // controller raises a ClassCastException here.
    IFieldParser parser = ((IImportedField)attrField.getTemplate().getController()).getFieldParser();
    try {
      parser.parseJavaScript(attrField, value);
    } catch (IFieldParser.FieldParseException e) {
      // A parse failure becomes a script TypeError carrying the value, the attribute name and the
      // parser message, so the saver is never reached.
      throw ScriptRuntime.typeError("Can't set value '" + value + "' to attribute " + name + " : " + e.getMessage());
    }

    saver.accept(attrField, attributeSource);
  }

  public boolean isSupportSet() {
    return saver != null;
  }
}
