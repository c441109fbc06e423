/*
 * Lets a script find the entries of another library whose named Link to Entry field points at the
 * current entry, and returns them as a script list of entry objects. linksFrom resolves the
 * library and the field by case-insensitive title, checks trigger permissions, loads the linking
 * entries synchronously and wraps each one through the given creator. When the link field has
 * attribute templates, each wrapper also gets a RelationAttributesScriptSource. That source reads
 * the relation attributes stored on the linking entry's field at the current entry's position
 * among its linked UUIDs; for JSEntry wrappers, saveAttribute writes changes back at that same
 * position. A missing library or field, or a loading error, comes back as a message string, while
 * a permission failure throws a script error.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadRelatedEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.triggers.objects.JSEntryBase;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.util.Callback;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class LinksFromFinder {

  private Entry entry;
  private Scriptable parentScope;
  private Function<Entry, JSEntryBase> entryObjectCreator;

  public interface IAttributeSourceSetter {
    void setAttributesSource(Object host, Callback<Entry, List<EntryField>> source, EntryField masterField);
  }

  public LinksFromFinder(Entry entry, Scriptable parentScope, Function<Entry, JSEntryBase> entryObjectCreator) {
    this.entry = entry;
    this.parentScope = parentScope;
    this.entryObjectCreator = entryObjectCreator;
  }

  /**
   * Access is allowed when the entry library's trigger permissions cover all libraries, when the
   * master library is the entry's own library, or when the master library's UUID is in the allowed
   * list; otherwise a script PermissionError is thrown.
   */
  private void checkPermission(LocalLibrary masterLibrary) {
    TriggersPermissions permission = TriggersManager.INSTANCE.getPermissions(entry.getLibUUID());
    if (!permission.isLibraries()
      && !entry.getLibUUID().equals(masterLibrary.getUuid())
      && !permission.getLibrariesIds().contains(masterLibrary.getUuid())) {
      throw ScriptRuntime.constructError("PermissionError", "Can't access to " + masterLibrary.getTitle());
    }
  }

  public Object linksFrom(String libName, String fieldName) {
    // Takes the first library whose title matches ignoring case; with duplicate titles, the map's
    // iteration order decides which one is used.
    LocalLibrary masterLibrary = Database.DB.libraries().values().stream().filter(l -> l.getTitle().equalsIgnoreCase(libName)).findFirst().orElse(null);
    if (masterLibrary == null) return libName + " not found";

    FieldTemplate masterField = ModelUtils.getFields(masterLibrary.getUuid())
      .stream().filter(t -> t.getTitle().equalsIgnoreCase(fieldName)).findFirst().orElse(null);
    if (masterField == null) return fieldName + " not found in " + libName;

    // Only a link field can point back to this entry, so any other field type is reported as a
    // string result rather than thrown.
    if (!(masterField.getController() instanceof LinkToEntryFieldController)) {
      return fieldName + " must be Link to Entry field";
    }

    // Permission is checked only after the library and field are resolved, so not-found messages
    // are returned even for libraries the script may not access.
    checkPermission(masterLibrary);

    LinkToEntryFieldController masterFieldController = (LinkToEntryFieldController) masterField.getController();
    List<FieldTemplate> attrTemplates = masterFieldController.getAttributeTemplates(masterField);
    List<Object> jsEntries;
    try {
      // Synchronously loads the master library's entries whose master field links to this entry,
      // using default sort options.
      List<Entry> entries = new LoadRelatedEntriesService(masterLibrary.getUuid(), masterField, entry.getUUID(), new SortOptions(), null).loadSync();
      jsEntries = entries.stream().map(e -> {
        JSEntryBase jsEntry = entryObjectCreator.apply(e);

        // Attribute access is attached only when the link field defines attribute templates;
        // otherwise the wrapper gets no attribute source.
        if (attrTemplates.size() > 0) {
          EntryField masterFieldInstance = e.getField(masterField.getUuid());
          Callback<Entry, List<EntryField>> attrSource = createAttributesSource(masterFieldController, attrTemplates, masterFieldInstance, jsEntry instanceof JSEntry);
          jsEntry.setAttributesScriptSource(new RelationAttributesScriptSource(attrSource,
            jsEntry instanceof JSEntry ? (field, entryListCallback) -> {
              saveAttribute(masterFieldInstance, field);
              ((JSEntry) jsEntry).saveIfPersist();
            } : null));
        }
        return jsEntry;
      }).collect(Collectors.toList());
    } catch (Exception e) {
      return e.getMessage();
    }

    return new ScriptableList(parentScope, jsEntries);
  }

  @NotNull
  private Callback<Entry, List<EntryField>> createAttributesSource(LinkToEntryFieldController masterFieldController, List<FieldTemplate> attrTemplates, EntryField masterFieldInstance, boolean createDefaultContent) {
    // The attributes and this entry's index are fetched once, when the source is built; the
    // returned callback ignores its host argument and rebuilds the field list from them on each
    // call. indexOf yields -1 if the current entry is not among the linked UUIDs.
    LinkToEntryFieldController.RelationAttributes attributes = (LinkToEntryFieldController.RelationAttributes) masterFieldController.getAttributes(masterFieldInstance.getContent());
    int index = masterFieldController.getSlaveEntryUUIDs(masterFieldInstance).indexOf(entry.getUUID());
    return hostObject -> attrTemplates.stream()
      .map(t -> createAttributeField(createDefaultContent, attributes, index, t))
      .filter(Objects::nonNull).collect(Collectors.toList());
  }

  @Nullable
  private EntryField createAttributeField(boolean createDefaultContent, @Nullable LinkToEntryFieldController.RelationAttributes attributes, int index, FieldTemplate t) {
    // Content comes from the stored attributes at the index. A default empty content is supplied
    // only when createDefaultContent is set, both as the fallback and when no attributes are
    // stored. Templates left without content return null and are dropped by the filter in
    // createAttributesSource.
    FieldContent attrContent = null;
    if (attributes != null) {
      attrContent = attributes.getAttributeContent(index, t, createDefaultContent ? t.getController().createDefaultEmptyContent(t) : null);
    } else if (createDefaultContent) {
      attrContent = t.getController().createDefaultEmptyContent(t);
    }
    return attrContent != null ? new EntryField(t, attrContent) : null;
  }

  /**
   * Re-reads the attributes from the master field on every call and starts an empty set if none
   * exist. It stores the content under this entry's index and the attribute template's UUID, then
   * writes the whole set back onto the master field.
   */
  public void saveAttribute(EntryField masterField, EntryField attrField) {
    LinkToEntryFieldController.RelationAttributes attributes = (LinkToEntryFieldController.RelationAttributes) masterField.getController()
      .getAttributes(masterField.getContent());
    if (attributes == null) {
      attributes = new LinkToEntryFieldController.RelationAttributes();
    }
    int index = ((LinkToEntryFieldController) masterField.getController()).getSlaveEntryUUIDs(masterField)
      .indexOf(entry.getUUID());
    attributes.put(index, attrField.getTemplate().getUuid(), attrField.getContent());
    masterField.setAttributes(attributes);
  }
}
