/*
 * Holds one library entry as a map of field values keyed by template UUID. An entry is built from
 * a stored EntryModel3 plus the library's templates, or created new with a fresh UUID and
 * timestamps. Display text (title, hint, status, icon, color) comes from fields whose template
 * usage or flags match, filtered through the library's access manager; title and hint are cached
 * until rebuilt. Saving goes through persist: scripts run, the title is rebuilt, a new model is
 * written, a cloud commit lists changed field numbers, and only then does modelSource become the
 * saved model.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.script.ScriptHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Entry {
    /**
     * The last stored or created model. It is the baseline createEntryCloudCommit diffs against,
     * and it supplies the UUID, times, author and status.
     */
    private EntryModel3 modelSource;
    /**
     * Field values keyed by template UUID, so there is one value per template; putField replaces
     * an existing one.
     */
    private Map<String, EntryField> fieldMap = new HashMap<>();
    private String libUUID;

    public static Entry create(EntryModel3 model, Collection<FieldTemplate> templates, String libUUID){
        Entry entry = new Entry();
        // Indexes stored values by field number; two values with the same number make toMap throw
        // IllegalStateException. Values whose number has no template never become fields.
        Map<Integer, FieldValueModel3> valuesMap = model.mFieldValues.stream().collect(Collectors.toMap(FieldValueModel3::getNumber, t -> t));
        // Every template gets a field: the stored value when its number is present, otherwise the
        // controller's default empty content.
        templates.forEach(t -> {
            EntryField field = entry.fieldMap.put(t.getUuid(),
                    valuesMap.containsKey(t.getNumber())
                            ? EntryField.create(t, valuesMap.get(t.getNumber()))
                            : EntryField.createDefault(t) //new empty
            );
        });
        entry.modelSource = model;
        entry.libUUID = libUUID;
        return entry;
    }

    /**
     * A new entry holding the given field values (e.g. link attributes edited as an entry).
     */
    public static Entry create(Collection<EntryField> fields, String libUUID){
        Entry entry = new Entry();
        fields.forEach(entry::putField);
        long time = new Date().getTime();
        // A fresh UUID, so persisting stores this entry under a new key.
        entry.modelSource = new EntryModel3(MyUUIDGenerator.generate(), time, time, 0);
        entry.libUUID = libUUID;
        return entry;
    }

    public static Entry createEmpty(Collection<FieldTemplate> templates, String libUUID){
        Entry entry = new Entry();
        // Keyed by template UUID; duplicate UUIDs make toMap throw. Unlike the other factories,
        // this one records the current user as author.
        entry.fieldMap = templates.stream().collect(Collectors.toMap(FieldTemplate::getUuid, EntryField::createDefault));
        long time = new Date().getTime();
        entry.modelSource = new EntryModel3(MyUUIDGenerator.generate(), time, time, 0);
        entry.modelSource.mAuthor = MementoAPI.GET.getUserName();
        entry.libUUID = libUUID;
        return entry;
    }

    public Collection<EntryField> getFields(){ return fieldMap.values(); }
    /**
     * Ordered by template order through EntryField.compareTo.
     */
    public List<EntryField> getSortedFields(){ return fieldMap.values().stream().sorted().collect(Collectors.toList()); }

    public List<EntryField> getStatusFields(){
        LibraryAccessManager accessManager = LibraryAccessManager.get(libUUID);
        // Keeps only status-usage fields that have a value and that the access manager lets the
        // user see, in template order.
        return fieldMap.values().stream().sorted().filter(t ->
                    t.getTemplate().isStatus() && !t.isEmptyValue() && accessManager.isFieldVisible(t))
                .collect(Collectors.toList());
    }

    /**
     * True once title and hint hold current values; copyFromModel clears it so they are rebuilt on
     * the next read.
     */
    private boolean buildTitle = false;
    private String title;
    private String hint;
    public String getUUID(){ return modelSource.getUUID(); }
    public String getTitle(){ checkBuildTitle(); return title; }
    public String getHint(){ checkBuildTitle(); return hint; }
    public String getLibUUID(){ return libUUID; }

    private void checkBuildTitle(){
        if (!buildTitle){
            buildTitle();
        }
    }

    /**
     * Recomputes both texts from visible, non-empty fields. persist calls it after scripts run, so
     * the cached text matches the saved values.
     */
    public void buildTitle(){
        LibraryAccessManager accessManager = LibraryAccessManager.get(libUUID);
        title = getFieldStringValues(t -> t.getTemplate().isTitle() && !t.isEmptyValue() && accessManager.isFieldVisible(t));
        hint = getFieldStringValues(t -> t.getTemplate().isHint() && !t.isEmptyValue() && accessManager.isFieldVisible(t));
        buildTitle = true;
    }

    private String getFieldStringValues(Predicate<EntryField> filter){
        Collection<EntryField> values = fieldMap.values();
        // The delimiter is taken from one matching field, the first that the unsorted map yields;
        // no match gives an empty string.
        EntryField field = values.stream().filter(filter).findFirst().orElse(null);
        if (field == null){
            return "";
        }
        String delimiter = field.getTemplate().getController().getJsonOptions(field.getTemplate()).fieldDelimiter;
        // Values are joined in template order. A null or empty delimiter falls back to a space, so
        // title fields "John" and "Smith" with no delimiter give "John Smith".
        return values.stream().filter(filter).sorted().map(EntryField::getStringValue).collect(Collectors.joining(StringUtils.isEmpty(delimiter) ? " " : delimiter));
    }

    public boolean isHaveThumb(){ return fieldMap.values().stream().anyMatch(t -> t.getTemplate().isIcon()); }
    public boolean isHaveColor(){ return fieldMap.values().stream().anyMatch(t -> t.getTemplate().isEntryColor()); }
    public EntryField getIconField(){
        return fieldMap.values().stream().filter(f -> f.getTemplate().isIcon()).findFirst().orElse(null);
    }

    /**
     * True when a second field is used as icon, so a card can show two thumbnails.
     */
    public boolean isHaveSecondThumb(){ return fieldMap.values().stream().filter(t -> t.getTemplate().isIcon()).count() > 1; }

    /**
     * True when the field's visible-type depends, as the entry view applies them, switch it off
     * for the values of its master fields in this entry.
     */
    public boolean isInvisibleBecauseDependence(EntryField field){
        if (!field.getTemplate().isHaveDepend())
            return false;
        FieldDependOptions depends = FieldDependOptions.fromTemplate(field.getTemplate());
        List<Set<String>> states = new ArrayList<>();
        for (FieldDependOptions.FieldDependOptionItem depend : depends.getOptions()) {
            // Only visible-type depends that also apply outside editing count; the master is
            // looked up by field number.
            EntryField master = depend.isVisibleDependType() && !depend.isOnlyWhenEdit() ? getField(depend.getMasterTemplateIndex()) : null;
            // An empty master, or a master whose controller is not an IDependMasterField, adds no
            // state.
            if (master != null && !master.isEmptyValue() && master.getTemplate().getController() instanceof IDependMasterField dependMaster) {
                Set<String> masterValues = dependMaster.getViewDependMasterValues(master);
                if (masterValues != null)
                    states.add(depend.getActiveSlaveStates(masterValues));
            }
        }
        // With no collected states the field stays visible; otherwise it is hidden when the
        // grouped states contain no VISIBLE.
        return !states.isEmpty() && !depends.groupSlaveStates(states).contains(VisibleFieldDependType.VISIBLE);
    }

    /**
     * The text of a row field id: "name" (title), "description" (hint) or a template UUID; "" for
     * "none", null or a missing field.
     */
    public String obtainFieldValue(String fieldId){
        if ("name".equals(fieldId))
            return getTitle();
        if ("description".equals(fieldId))
            return getHint();
        EntryField field = fieldId != null ? fieldMap.get(fieldId) : null;
        return field != null ? field.getStringValue() : "";
    }

    /**
     * The UUID as URL-safe Base64, for links to the entry.
     */
    public String getUuidBase64(){
        // Encodes the UTF-8 bytes of the UUID string, not a binary UUID: a 36-character string
        // gives 48 characters, since every 3 bytes become 4.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(getUUID().getBytes(StandardCharsets.UTF_8));
    }

    public String getThumbURI(){
        // Uses the first icon field the map yields and lets its controller turn it into a URI;
        // with no icon field the result is null.
        EntryField field = fieldMap.values().stream().filter(f -> f.getTemplate().isIcon()).findFirst().orElse(null);
        return field != null ? field.getTemplate().getController().getListThumbURI(field) : null;
    }

    /**
     * Linear scan by template number; null when no field has it.
     */
    public EntryField getField(int number){
        for (EntryField f : fieldMap.values()){
            if (f.getTemplate().getNumber() == number){
                return f;
            }
        }
        return null;
    }
    public EntryField getField(String templateUUID){
        return fieldMap.get(templateUUID);
    }

    /**
     * Uses no state of this entry. Reference-equal fields, including both missing, compare equal;
     * an entry lacking the field sorts before one that has it; otherwise the controller orders the
     * two values.
     */
    public  Comparator<Entry> getFieldComparator(FieldControllerBase controller, String templateUUID){
        return (e1, e2) -> {
            EntryField field1 = e1.getField(templateUUID);
            EntryField field2 = e2.getField(templateUUID);
            return field1 == field2 ? 0 : ((field1 == null) ? -1 : ((field2 == null) ? 1 : controller.compare(field1, field2)));
        };
    }
    /**
     * Ascending by creation time in milliseconds.
     */
    public  Comparator<Entry> getCreationDateComparator(){ return Comparator.comparingLong(e -> e.modelSource.mCreateTime);}
    public long getCreateTime(){ return  modelSource.mCreateTime;}

    public EntryModel3 createModel(){
        // Built from the stored model, then the edit time is stamped as now and one value is added
        // per field in the map.
        EntryModel3 model = new EntryModel3(modelSource);
        model.mEditTime = new Date().getTime();
        fieldMap.values().stream().forEach(f -> model.mFieldValues.add(f.createModel()));
        return model;
    }

    public void changeStatus(int status){
        // Saves the current field values with the new status, but unlike persist() it runs no
        // scripts and leaves the cached title as it is.
        EntryModel3 model = createModel();
        model.setStatus(status);
        persist(model);
    }

    public int getStatus(){
        return modelSource.mStatus;
    }

    public void persistAndPush(){
        persist();
        // The push starts only after persist has committed locally.
        new PushEntriesService(getLibUUID()).start();
    }
    public void persist(){
        // Script calculation runs before the model is built, so whatever it sets on the fields is
        // what gets stored.
        new ScriptHelper().calc(this);
        buildTitle();
        persist(createModel());
    }
    private void persist(EntryModel3 model){
        Database.DB.entries(libUUID).put(getUUID(), model);
        // Must run before modelSource is replaced: it diffs the new model against the previous
        // one, and diffing against itself would report no changes.
        createEntryCloudCommit(model);
        Database.DB.commit();
        // The saved model becomes the baseline for the next diff.
        modelSource = model;
    }

    public Entry copy(Collection<FieldTemplate> templates){
        // Fields are parsed from the current values first. The copy's model then loses its value
        // list, so a first persist of the copy counts every field as changed.
        Entry copy = Entry.create(createModel(), templates, libUUID);
        copy.modelSource.mFieldValues.clear();
        copy.modelSource.mUUID = MyUUIDGenerator.generate();
        copy.modelSource.mCreateTime = new Date().getTime();
        copy.modelSource.mAuthor = MementoAPI.GET.getUserName();
        return copy;
    }

    private void createEntryCloudCommit(EntryModel3 model){
        // Collects the numbers of fields that are new or differ by isTotalEqual from the stored
        // model. For example, old fields 1 and 2 with new 1 unchanged, 2 edited and 3 added give
        // [2, 3]. Only fields in the new model are checked.
        Integer[] changedFields = model.mFieldValues.stream().filter(f -> {
            FieldValueModel3 oldField = modelSource.getFieldByNumber(f.mNumber);
            return oldField == null || !oldField.isTotalEqual(f);
        }).map(f -> f.mNumber).toArray(Integer[]::new);

        // A status change alone still records a commit, with an empty field list.
        if (changedFields.length > 0  || model.getStatus() != modelSource.getStatus()){
            Database.DB.putEntriesCloudCommit(libUUID, new EntryCommitItem(getUUID(), changedFields));
        }
    }

    public String getAuthor(){ return modelSource.mAuthor; }
    public void setAuthor(String author){ modelSource.mAuthor = author; }

    /**
     * Takes over the other entry's stored model and field values (same entry, newer state).
     */
    public void copyFromModel(Entry entry){
        // Shares the other entry's model and field objects; only the map itself is new, so later
        // putField calls on one entry do not affect the other.
        modelSource = entry.modelSource;
        fieldMap = new HashMap<>(entry.fieldMap);
        libUUID = entry.libUUID;
        buildTitle = false;
    }
    public Date getCreationTime(){ return new Date(modelSource.mCreateTime); }
    public Date getLastModifiedTime(){ return new Date(modelSource.mEditTime); }

    public EntryField getFieldByName(String name) {
        // Case-insensitive match on the template title; the first match in map order, or null.
        return fieldMap.values().stream().filter(f -> f.getTemplate().getTitle().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public EntryField getColorField(){
        for (EntryField f : fieldMap.values()){
            // Both the entry-color flag and an IColoredField controller are required, since
            // getColor casts to that type.
            if (f.getTemplate().isEntryColor() && f.getTemplate().getController() instanceof IColoredField){
                return f;
            }
        }
        return null;
    }

    public Integer getColor(){
        EntryField colorField = getColorField();
        // Null when no field qualifies.
        return colorField != null ? ((IColoredField)colorField.getTemplate().getController()).getColor(colorField) : null;
    }

    public void putField(EntryField field) {
        fieldMap.put(field.getTemplate().getUuid(), field);
    }

    public List<Integer> getFieldListEditableNumbers(){
        LibraryAccessManager accessManager = LibraryAccessManager.get(libUUID);
        // A library without edit rights gives an empty list, whatever the field settings.
        if (accessManager.canEdit().get() == false){
            return Collections.emptyList();
        }
        // Keeps fields whose controller supports in-list editing, has it turned on for the
        // template, and that the user may edit; the result holds template numbers.
        return fieldMap.values().stream()
                .filter(field -> field.getTemplate().getController() instanceof IFieldListEditable
                        && ((IFieldListEditable)field.getTemplate().getController()).isEditInList(field.getTemplate())
                        && accessManager.isFieldEditable(field))
                .map(field -> field.getTemplate().getNumber())
                .collect(Collectors.toList());
    }
}
