/*
 * Holds field-dependency rules and stores them as JSON on a `FieldTemplate`, using Gson with the
 * `SerializedName` keys. `fromTemplate` parses the rules and `save` writes them back. Each
 * `FieldDependOptionItem` refers to a master template index and maps slave keys to the sets of
 * master values that enable them. `getActiveSlaveStates` evaluates one item against the current
 * master values. `groupSlaveStates` then merges the per-item results by AND (intersection) or OR
 * (union), taking the group type from the first item.
 */
package com.ixvara.mementofx.depends;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FieldDependOptions {

    /**
     * Registry of dependency types keyed by `getCode`; `Collectors.toMap` throws
     * `IllegalStateException` during class initialisation if two types report the same code.
     */
    public static Map<String, IFieldDependType> types = Arrays.asList(new VisibleFieldDependType(),
            new ChoiceContentDependType(), new RadioButtonsContentDependType(),
            new CheckBoxesContentDependType(), new TreeContentDependType())
            .stream().collect(Collectors.toMap(IFieldDependType::getCode, t -> t));

    /**
     * These constants are the values stored under the JSON `group_type` key.
     */
    public static final int GROUP_BY_AND = 0;
    public static final int GROUP_BY_OR = 1;

    /**
     * One slave key together with the set of master values under which that slave state is active.
     */
    public static class DependItemValue implements Serializable {
        @SerializedName("key")
        private String key;
        @SerializedName("values")
        private Set<String> values = new HashSet<String>();

        public DependItemValue() {}
        public DependItemValue(String key) {
            this.key = key;
        }
    }

    public static class FieldDependOptionItem implements Serializable {
        @SerializedName("template_index") private int masterTemplateIndex;
        /**
         * Gson uses the no-argument constructor when one exists, so `only_edit` and `group_type`
         * keep these defaults when absent from the JSON.
         */
        @SerializedName("only_edit") private boolean onlyWhenEdit = true;
        @SerializedName("group_type") private int groupType = GROUP_BY_AND;
        @SerializedName("type_class") private String typeCode;
        @SerializedName("depends") private List<DependItemValue> depends = new ArrayList<>();

        public FieldDependOptionItem() {}
        public FieldDependOptionItem(int masterTemplateIndex, String typeCode) {
            this(masterTemplateIndex, typeCode, true);
        }

        public FieldDependOptionItem(int masterTemplateIndex, String typeCode, boolean onlyWhenEdit) {
            this.masterTemplateIndex = masterTemplateIndex;
            this.typeCode = typeCode;
            this.onlyWhenEdit = onlyWhenEdit;
        }

        public int getMasterTemplateIndex() {
            return masterTemplateIndex;
        }

        public void setMasterTemplateIndex(int masterTemplateIndex) {
        }

        public String getTypeCode() {
            return typeCode;
        }

        public boolean isVisibleDependType(){
            return "com.ixvara.droidbase.depend.VisibleFieldDependType".equals(typeCode);
        }

        public void setTypeCode(Class<? extends IFieldDependType> typeCode) {
        }

        public List<DependItemValue> getDepends() {
            return depends;
        }

        /**
         * Returns the item's own set, so changes to it alter the rule; an absent key gives an
         * immutable empty set.
         */
        public Set<String> getMasterValuesBySlave(String slaveKey){
            DependItemValue depend = findDependItemValue(slaveKey);
            return depend != null ? depend.values : Collections.emptySet();
        }

        private DependItemValue findDependItemValue(final String slaveKey) {
            return depends.stream().filter(d -> d.key.equals(slaveKey)).findFirst().orElse(null);
        }

        /**
         * Enabling creates the slave entry on first use. Disabling removes only the master value
         * and keeps the entry even when its set becomes empty. For example, `set("A","x",true)`
         * then `set("A","x",false)` leaves A with an empty set, which is still saved.
         */
        public void set(String slaveKey, String masterKey, boolean enable){
            DependItemValue depend = findDependItemValue(slaveKey);
            if(enable){
                if(depend == null){
                    depend = new DependItemValue(slaveKey);
                    depends.add(depend);
                }
                depend.values.add(masterKey);
            } else {
                if(depend != null)
                    depend.values.remove(masterKey);
            }
        }

        public boolean isOnlyWhenEdit() {
            return onlyWhenEdit;
        }

        public void setOnlyWhenEdit(boolean onlyWhenEdit) {
            this.onlyWhenEdit = onlyWhenEdit;
        }

        public int getGroupType() {
            return groupType;
        }

        public void setGroupType(int groupType) {
            this.groupType = groupType;
        }

        /**
         * Keeps the slave keys whose value set shares at least one element with `masterValues`.
         * For example, with A:{x,y}, B:{z} and masterValues {y}, the result is {A}.
         */
        public Set<String> getActiveSlaveStates(Set<String> masterValues){
            return depends.stream().filter(d -> intersection(d.values, masterValues))
                    .map(d -> d.key).collect(Collectors.toSet());
        }

        public  <T>  boolean intersection(Set<T> s1, Set<T> s2) {
            // Works on a copy of `s1` so that `retainAll` modifies neither argument.
            Set<T> intersection = new HashSet<>(s1);
            intersection.retainAll(s2);
            return (intersection.size() > 0);
        }
    }

    private List<FieldDependOptionItem> options = new ArrayList<>();

    public FieldDependOptions(final List<FieldDependOptionItem> options) {
        // Keeps the caller's list itself, so later changes through either reference are shared.
        this.options = options;
    }

    public FieldDependOptions() {}

    public List<FieldDependOptionItem> getOptions() {
        return options;
    }

    public void setOptions(final List<FieldDependOptionItem> options) {
    }

    public static FieldDependOptions fromTemplate(FieldTemplate template){
        FieldDependOptions optionItemIterable = new FieldDependOptions();
        // When the template has no dependency, the result holds an empty options list rather than
        // null.
        if (template.isHaveDepend()) {
            optionItemIterable.options.addAll(Arrays.asList(ModelUtils.gson.fromJson(template.getDependJson(), FieldDependOptionItem[].class)));
        }
        return optionItemIterable;
    }

    public void save(FieldTemplate template){
        // An empty rule list is saved as null instead of an empty JSON array.
        template.setDependJson(options.size() > 0 ? ModelUtils.gson.toJson(options) : null);
    }

    public boolean hasDependFromMaster(int masterIndex){
        return options.stream().filter(o -> o.masterTemplateIndex == masterIndex).findFirst().isPresent();
    }

    public int getGroupType(){
        // All items are expected to share one group type, since `setGroupType` writes it to every
        // item; with no items the default is AND.
        return options.size() > 0 ? options.get(0).getGroupType() : GROUP_BY_AND;
    }

    public void setGroupType(int type){
        options.forEach(o -> o.setGroupType(type));
    }

    /**
     * With no states it returns an empty set, and with exactly one it returns that same set
     * instance. Otherwise, states [{A,B},{B,C}] give {B} under AND and {A,B,C} under OR.
     */
    public Set<String> groupSlaveStates(final List<Set<String>> states) {
        if(states.size() == 0)
            return Collections.emptySet();
        if(states.size() == 1)
            return states.get(0);

        Set<String> result = new HashSet<>();
        int groupType = getGroupType();
        if(groupType == GROUP_BY_OR){
            for (Set<String> s : states)
                result.addAll(s);
        } else {
            result.addAll(states.get(0));
            for(int i = 1; i < states.size(); i++)
                result.retainAll(states.get(i));
        }
        return result;
    }
}
