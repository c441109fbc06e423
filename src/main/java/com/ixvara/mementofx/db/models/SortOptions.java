package com.ixvara.mementofx.db.models;

import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.util.Pair;

/**
 * Sort order of entries: pairs of template UUID (or "sort_by_date" for the creation time) and
 * direction, 1 ascending or 2 descending, in priority order.
 */
public class SortOptions implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SORT_BY_DATE = "sort_by_date";
    public static final int ASC = 1;
    public static final int DESC = 2;

    private final List<Pair<String, Integer>> sort = new ArrayList<>();

    public List<Pair<String, Integer>> getSort() {
        return sort;
    }

    public boolean isExists(FieldTemplate template) {
        return sort.stream().anyMatch(p -> p.getKey().equals(template.getUuid()));
    }

    /**
     * The direction for the field, or null when it is not sorted by.
     */
    public Integer getSortOrder(FieldTemplate template) {
        return sort.stream().filter(p -> p.getKey().equals(template.getUuid())).map(Pair::getValue).findFirst().orElse(null);
    }

    /**
     * E.g. "Title \u2191, Creation time \u2193"; fields missing from the map are skipped.
     */
    public String getDescription(Map<String, FieldTemplate> fields) {
        return sort.stream()
                .filter(p -> SORT_BY_DATE.equals(p.getKey()) || fields.containsKey(p.getKey()))
                .map(p -> (SORT_BY_DATE.equals(p.getKey()) ? CommonStrings.getString("sort.creation_time") : fields.get(p.getKey()).getTitle())
                        + " " + (p.getValue() != null && p.getValue() == DESC ? "\u2193" : "\u2191"))
                .collect(Collectors.joining(", "));
    }

    /**
     * The comparator for entries like the given one; fields missing from the map are skipped. Null
     * when nothing is sorted by.
     */
    public Comparator<Entry> createComparator(Entry entry, Map<String, FieldTemplate> fields) {
        Comparator<Entry> result = null;
        for (Pair<String, Integer> item : sort) {
            Comparator<Entry> comparator;
            if (SORT_BY_DATE.equals(item.getKey())) {
                comparator = entry.getCreationDateComparator();
            } else {
                FieldTemplate template = fields.get(item.getKey());
                if (template == null)
                    continue;
                comparator = entry.getFieldComparator(template.getController(), template.getUuid());
            }
            if (item.getValue() != null && item.getValue() == DESC)
                comparator = comparator.reversed();
            result = result == null ? comparator : result.thenComparing(comparator);
        }
        return result;
    }
}
