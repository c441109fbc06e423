/*
 * Models a saved entry filter as a root group of field rules joined by AND or OR, and turns it
 * into a Predicate over entries, an expression string or JSON. The root group's children are
 * FilterItems, each pairing a field template UUID with rules; createPredicate, filter, toExpr and
 * both JSON writers read only the FilterItem children. The static scriptFilter family parses the
 * compact "group"/"items" JSON and resolves rule classes through the library's field templates.
 * importFilter instead reads the export form, which names each rule class itself.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.auto.model.FilterBlock;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.fields.LookupFieldController;
import com.ixvara.mementofx.filters.EmbeddedFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.mementofx.filters.ILibraryFilter;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.web.WebPageViewBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFilter implements Serializable, Comparable<LibraryFilter>, ILibraryFilter {

    static final long serialVersionUID = 3925390080972652062L;

    private String uuid;
    private String name;
    private FilterGroup rootGroup;
    private boolean useAsTab;

    public LibraryFilter(String uuid, String name, FilterGroup rootGroup) {
        this.uuid = uuid;
        this.name = name;
        this.rootGroup = rootGroup;
    }

    @Override
    public String getName() {
        return name;
    }

    public FilterGroup getRootGroup() {
        return rootGroup;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isUseAsTab() {
        return useAsTab;
    }

    public void setUseAsTab(boolean useAsTab) {
        this.useAsTab = useAsTab;
    }

    @Override
    public int compareTo(LibraryFilter o) {
        // Filters sort by name via TextUtils.compareWithCollator; uuid plays no part, so two
        // filters with equal names compare as 0.
        return TextUtils.compareWithCollator(name, o.name);
    }

    public static class FilterGroup implements Serializable {
        /**
         * These are the values stored under "group" in the JSON forms; parsing defaults to 0, i.e.
         * AND, when the key is missing.
         */
        public static int GROUP_BY_AND = 0;
        public static int GROUP_BY_OR = 1;

        /**
         * Declared as Serializable values, but only FilterItem children are read by the methods of
         * this class.
         */
        private List<Serializable> childs = new ArrayList<>();
        private int groupType;

        public FilterGroup(int groupType) {
            this.groupType = groupType;
        }

        /**
         * This form leaves groupType at its default of 0, i.e. AND.
         */
        public FilterGroup(FilterItem item) {
            childs.add(item);
        }

        public List<Serializable> getChilds() {
            return childs;
        }

        public int getGroupType() {
            return groupType;
        }
    }

    public static class FilterItem implements Serializable {
        private String templateUUID;
        private IFilterRules rules;

        public FilterItem(String templateUUID, IFilterRules rules) {
            this.templateUUID = templateUUID;
            this.rules = rules;
        }

        public String getTemplateUUID() {
            return templateUUID;
        }

        public IFilterRules getRules() {
            return rules;
        }
    }

    public static LibraryFilter create() {
        // New filters get a random UUID, an empty name and an empty AND root group; the JSON
        // parsers start from this and then fill it in.
        return new LibraryFilter(UUID.randomUUID().toString(), "", new FilterGroup(FilterGroup.GROUP_BY_AND));
    }

    public Set<String> getUsedFieldUUIDs() {
        // Collected into a set, so a field used by several items appears once.
        return rootGroup.getChilds().stream().filter(g -> g instanceof FilterItem).map(i -> ((FilterItem)i).getTemplateUUID()).collect(Collectors.toSet());
    }

    /**
     * Folds the FilterItems left to right: with items A, B and C, AND gives A.and(B).and(C) and OR
     * gives A.or(B).or(C). Returns null when the root holds no FilterItem, which callers must
     * handle.
     */
    public Predicate<Entry> createPredicate() {
        Predicate<Entry> predicate = null;
        for(Object c : rootGroup.getChilds()) {
            if (c instanceof FilterItem) {
                EntryPredicate entryPredicate = new EntryPredicate((FilterItem) c);
                if (predicate == null) {
                    predicate = entryPredicate;
                } else {
                    if (rootGroup.getGroupType() == FilterGroup.GROUP_BY_AND) {
                        predicate = predicate.and(entryPredicate);
                    } else if (rootGroup.getGroupType() == FilterGroup.GROUP_BY_OR) {
                        predicate = predicate.or(entryPredicate);
                    }
                }
            }
        }
        return predicate;
    }

    public void deleteFilterItemByField(String fieldUUID) {
        // An iterator is used so items can be removed while the list is walked; every item for the
        // field is removed, not just the first.
        Iterator<Serializable> it = rootGroup.getChilds().iterator();
        while(it.hasNext()) {
            Object o = it.next();
            if (o instanceof FilterItem) {
                if (((FilterItem) o).templateUUID.equals(fieldUUID)) {
                    it.remove();
                }
            }
        }
    }

    public static class EntryPredicate implements Predicate<Entry> {
        private Predicate<EntryField> fieldPredicate;
        private String templateUUID;

        public EntryPredicate(FilterItem filterItem) {
            // The rules object itself serves as the predicate applied to the entry's field.
            this.fieldPredicate = filterItem.getRules();
            this.templateUUID = filterItem.getTemplateUUID();
        }

        @Override
        public boolean test(Entry entry) {
            EntryField field = entry.getField(templateUUID);
            // entries without the field are not filtered out
            return field != null ? fieldPredicate.test(field) : true;
        }
    }

    @Override
    public List<Entry> filter(List<Entry> entries) {
        // With no FilterItems the predicate is null, and the input list itself is returned
        // unfiltered. Otherwise a new list holding only the matching entries is returned.
        Predicate<Entry> predicate = createPredicate();
        if (predicate == null) {
            return entries;
        }
        return entries.stream().filter(predicate).collect(Collectors.toList());
    }

    public static LibraryFilter lookupFilter(LookupFieldController.LookupFieldJsonOptions options) {
        // Rule types are resolved against the field templates of the library named in the options.
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(options.libraryId);
        return scriptFilter(options.filter, fields);
    }

    public static LibraryFilter scriptFilter(Trigger trigger, Map<String, FieldTemplate> fields) {
        return scriptFilter(trigger.getFilter(), fields);
    }

    public static LibraryFilter widgetFilter(Widget widget, Map<String, FieldTemplate> fields) {
        return scriptFilter(widget.getFilter(), fields);
    }

    public static LibraryFilter autoFilter(FilterBlock filterBlock, Map<String, FieldTemplate> fields) {
        // The first character of the block's expression is dropped before the rest is parsed as
        // filter JSON.
        return scriptFilter(filterBlock.getExpression().substring(1), fields);
    }

    public static LibraryFilter webPageFilter(WebPageViewBody body, LocalLibrary library) {
        // An empty filter string yields null, meaning no filter; otherwise the filter JSON sits
        // under the "filter" key of the body's JSON.
        if (StringUtils.isEmpty(body.getFilter())) {
            return null;
        }
        return scriptFilter(new JSONObject(body.getFilter()).getString("filter"), ModelUtils.getFieldsMap(library.getUuid()));
    }

    public static List<LibraryFilter> webPageCategories(WebPageViewBody body, LocalLibrary library) {
        if (StringUtils.isEmpty(body.getCategories())) {
            return Collections.emptyList();
        }
        List<LibraryFilter> filters = new ArrayList<>();
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        JSONArray jsonArray = new JSONObject(body.getCategories()).getJSONArray("filters");
        // Each element of "filters" becomes one category. Elements whose "filter" string is empty
        // are skipped, and a missing "name" becomes an empty string via optString.
        for(int i = 0; i < jsonArray.length(); ++i) {
            LibraryFilter filter = scriptFilter(jsonArray.getJSONObject(i).getString("filter"), fields);
            if (filter != null) {
                filter.name = jsonArray.getJSONObject(i).optString("name");
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * Expects {"group": int, "items": [{"t": fieldUUID, "r": rulesJson}]}. An item is dropped
     * without notice when its field is absent from the map or that field's controller offers no
     * filter, so the result can have fewer items than the JSON.
     */
    private static LibraryFilter scriptFilter(String jsonString, Map<String, FieldTemplate> fields) {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        JSONObject json = new JSONObject(jsonString);
        LibraryFilter filter = LibraryFilter.create();
        filter.rootGroup.groupType = json.optInt("group", 0);
        JSONArray itemsArray = json.getJSONArray("items");
        for(int i = 0; i < itemsArray.length(); ++i) {
            String templateUUID = itemsArray.getJSONObject(i).getString("t");
            if (fields.containsKey(templateUUID)) {
                IFieldFilter defaultFieldFilter = fields.get(templateUUID).getController().getFilter();
                if (defaultFieldFilter != null) {
                    // Embedded-object fields parse their own rule format. Every other field
                    // deserialises "r" with Gson into the same class that the field's
                    // createDefaultRules returns.
                    IFilterRules rule = defaultFieldFilter instanceof EmbeddedFieldFilter ? EmbeddedFieldFilter.LibraryFilterEmbeddedObjectRules.parse(itemsArray.getJSONObject(i).getString("r")) :
                            ModelUtils.gson.fromJson(itemsArray.getJSONObject(i).getString("r"), defaultFieldFilter.createDefaultRules().getClass());
                    filter.rootGroup.getChilds().add(new LibraryFilter.FilterItem(templateUUID, rule));
                }
            }
        }
        return filter;
    }

    public String toScriptFilterJSON() {
        // Writes the form that scriptFilter reads, with "r" taken from the rules' own toJson. An
        // item whose serialisation throws JSONException becomes null and is filtered out, so it is
        // left out instead of failing the whole call.
        return new JSONObject().put("group", rootGroup.groupType).put("items", new JSONArray(rootGroup.childs.stream().filter(c -> c instanceof FilterItem).map(f -> {
            try {
                return new JSONObject().put("t", ((FilterItem) f).templateUUID).put("r", ((FilterItem) f).rules.toJson());
            } catch (JSONException e) {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList()))).toString();
    }

    public String toExportFilterJSON() {
        // The export form adds "id", "name" and, for each item, "rc" with the rules' class name,
        // so importFilter can rebuild the rules without field templates. Here "r" comes from Gson
        // instead of toJson.
        return new JSONObject().put("group", rootGroup.groupType).put("id", uuid).put("name", name).put("items", new JSONArray(rootGroup.childs.stream().filter(c -> c instanceof FilterItem).map(f -> {
            try {
                return new JSONObject().put("rc", ((FilterItem) f).rules.getClass().getName()).put("t", ((FilterItem) f).templateUUID).put("r", ModelUtils.gson.toJson(((FilterItem) f).rules));
            } catch (JSONException e) {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList()))).toString();
    }

    public static LibraryFilter importFilter(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        JSONObject json = new JSONObject(jsonString);
        LibraryFilter filter = LibraryFilter.create();
        filter.rootGroup.groupType = json.optInt("group", 0);
        // A missing "id" gets a fresh random UUID. "name" and "items" are required, and getString
        // or getJSONArray throw JSONException when they are absent.
        filter.uuid = json.optString("id", UUID.randomUUID().toString());
        filter.name = json.getString("name");
        JSONArray itemsArray = json.getJSONArray("items");
        for(int i = 0; i < itemsArray.length(); ++i) {
            String templateUUID = itemsArray.getJSONObject(i).getString("t");
            String ruleClass = itemsArray.getJSONObject(i).getString("rc");
            try {
                // The class is loaded without initialisation and must implement IFilterRules
                // before Gson builds an instance of it. Any other class name, or an unknown one,
                // aborts the whole import with a RuntimeException.
                Class<?> rulesType = Class.forName(ruleClass, false, LibraryFilter.class.getClassLoader());
                if (!IFilterRules.class.isAssignableFrom(rulesType)) {
                    throw new RuntimeException("Unsupported rule class: " + ruleClass);
                }
                IFilterRules rule = (IFilterRules) ModelUtils.gson.fromJson(itemsArray.getJSONObject(i).getString("r"), rulesType);
                filter.rootGroup.getChilds().add(new LibraryFilter.FilterItem(templateUUID, rule));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return filter;
    }

    public String toExpr(LocalLibrary library) {
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        StringBuilder expr = new StringBuilder();
        // Any group type other than AND is rendered as OR.
        String group = rootGroup.getGroupType() == FilterGroup.GROUP_BY_AND ? "&&" : "||";
        for (Object c : rootGroup.getChilds()) {
            if (c instanceof FilterItem fi) {
                FieldTemplate field = fields.get(fi.templateUUID);
                if (field != null && fi.getRules() != null) {
                    // Each field's filter renders its rules against a variable named "field_" plus
                    // the field number, e.g. field_3, and a null result skips the item. Rules are
                    // joined by " && " or " || ", so rules a and b under AND give "a && b".
                    String rule = field.getController().getFilter().toExpr("field_" + field.getNumber(), fi.getRules(), field);
                    if (rule == null) {
                        continue;
                    }
                    // The separator goes only between rules, so a skipped item leaves no dangling
                    // operator; with no usable items the result is empty.
                    if (!expr.isEmpty()) {
                        expr.append(" ").append(group).append(" ");
                    }
                    expr.append(rule);
                }
            }
        }
        System.out.println("Expr: " + expr.toString());
        return expr.toString();
    }
}
