/*
 * Builds, at construction, the list of aggregation items from every given field template, then
 * turns a list of entries into one display line per item with calc. Each item names an aggregate
 * function by code, looked up in a fixed list of sum, average, min, max and count; count can also
 * filter field values through the item's rule. The static helpers read and write the aggregation
 * JSON on a template and list the functions a field's controller supports.
 */
package com.ixvara.mementofx.aggr;

import com.google.gson.reflect.TypeToken;
import com.ixvara.mementofx.aggr.functions.AvgAggrFunction;
import com.ixvara.mementofx.aggr.functions.CountAggrFunction;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.aggr.functions.MaxAggrFunction;
import com.ixvara.mementofx.aggr.functions.MinAggrFunction;
import com.ixvara.mementofx.aggr.functions.SumAggrFunction;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.filters.IFilterRules;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Calculates the aggregations set on the fields (FieldTemplate aggregation JSON) over a list of
 * entries, one text per aggregation, e.g. "Total: 1 250" or "Price, Sum: 12.5".
 */
public class AggrBuilder {
    /**
     * Also the lookup order for getFunctionByCode: if two functions shared a code, the earlier one
     * would win.
     */
    private static final List<IAggrFunction<?>> functions = Arrays.asList(new SumAggrFunction(),
            new AvgAggrFunction(), new MinAggrFunction(), new MaxAggrFunction(), new CountAggrFunction());

    private final List<FieldAggrItem> aggrItems = new ArrayList<>();

    public AggrBuilder(Collection<FieldTemplate> fields) {
        // Fields are taken in ascending number with null numbers last, and each field's items keep
        // their JSON order. For example, fields numbered 2, null, 1 give the items of field 1,
        // then field 2, then the unnumbered field.
        fields.stream().sorted(Comparator.comparing(FieldTemplate::getNumber, Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(t -> listAggrItems(t).forEach(i -> aggrItems.add(new FieldAggrItem(t, i))));
    }

    public static List<AggrItem> listAggrItems(FieldTemplate template) {
        // A template whose aggregation JSON is null or empty has no items.
        if (StringUtils.isEmpty(template.getAggrJson())) {
            return new ArrayList<>();
        }
        List<AggrItem> items = ModelUtils.gson.fromJson(template.getAggrJson(), new TypeToken<List<AggrItem>>(){}.getType());
        // Gson returns null for a JSON null literal, which is mapped to an empty list as well.
        return items != null ? items : new ArrayList<>();
    }

    public static void saveAggrItems(FieldTemplate template, List<AggrItem> items) {
        // An empty list sets the JSON to null, so listAggrItems later returns an empty list for
        // this template.
        template.setAggrJson(items.isEmpty() ? null : ModelUtils.gson.toJson(items));
    }

    public List<FieldAggrItem> getAggrItems() {
        return aggrItems;
    }

    public static List<IAggrFunction> listSupportedFunctions(FieldTemplate template) {
        // A null template gives an empty list; otherwise the order of the fixed function list is
        // kept.
        return template == null ? new ArrayList<>() : functions.stream()
                .filter(f -> template.getController().isSupportAggregation(f)).collect(Collectors.toList());
    }

    public static IAggrFunction getFunctionByCode(String code) {
        // Returns null for an unknown code, and also for a null code, since equals(null) is false.
        return functions.stream().filter(f -> f.getCode().equals(code)).findFirst().orElse(null);
    }

    public List<String> calc(List<Entry> entries) {
        // Items whose function code is unknown yield null and are dropped, so the result can be
        // shorter than getAggrItems.
        return aggrItems.stream().map(i -> calc(i, entries)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private String calc(FieldAggrItem item, List<Entry> entries) {
        FieldTemplate template = item.getTemplate();
        AggrItem aggrItem = item.getAggrItem();
        IAggrFunction<?> function = getFunctionByCode(aggrItem.getFunctionCode());
        if (function == null) {
            return null;
        }
        // Only the count function applies the item's filter rule; every other function sees all of
        // the field's values.
        IFilterRules rule = function instanceof CountAggrFunction ? aggrItem.getFilterRule(template) : null;
        // Entries that have no field for this template are skipped, so no function takes them into
        // account.
        List<EntryField> fields = entries.stream().map(e -> e.getField(template.getUuid()))
                .filter(f -> f != null && (rule == null || rule.test(f))).collect(Collectors.toList());
        Number value = function.aggregate(fields);

        String title = StringUtils.isEmpty(aggrItem.getDisplayableTitle()) ?
                template.getTitle() + ", " + function.getTitle() + ":" : aggrItem.getDisplayableTitle();
        // A null aggregate prints as "-". The postfix is appended with no space, and a null
        // postfix adds nothing. For example, value 12.5 formatted as 12.5 with postfix " kg" gives
        // "Price, Sum: 12.5 kg".
        return title + " " + (value != null ? format(template, aggrItem, function, value) : "-")
                + StringUtils.defaultString(aggrItem.getPostfix());
    }

    private String format(FieldTemplate template, AggrItem item, IAggrFunction<?> function, Number value) {
        if (function instanceof CountAggrFunction) {
            // Count results are printed with plain toString, ignoring any result format.
            return value.toString();
        }
        AggrItem.ResultFormat resultFormat = item.getResultFormat();
        // The item's own result format is used only when the field's controller supports one;
        // otherwise the field's default number format below applies.
        if (resultFormat != null && template.getController().isSupportAggregationResultFormat()) {
            CalcOptions options = new CalcOptions().setResultType(resultFormat.getType());
            Format format = CalcOptions.createDoubleResultFormat(resultFormat.getType(), resultFormat.getScale(), template);
            // date results are seconds, their formats take milliseconds
            return format.format(options.isDateResult() ? value.doubleValue() * 1000 : value.doubleValue());
        }
        // Assumes the controller implements IFieldDoubleValue; if it does not, the cast throws
        // ClassCastException.
        Format format = ((IFieldDoubleValue) template.getController()).getDoubleValueTextFormat(template);
        return format.format(value);
    }

    /**
     * An aggregation item with the field it belongs to.
     */
    public static class FieldAggrItem {
        /**
         * Not final: setTemplate can point the item at another template, and calc then reads that
         * template's UUID and title.
         */
        private FieldTemplate template;
        private final AggrItem aggrItem;

        public FieldAggrItem(FieldTemplate template, AggrItem aggrItem) {
            this.template = template;
            this.aggrItem = aggrItem;
        }

        public FieldTemplate getTemplate() {
            return template;
        }

        public void setTemplate(FieldTemplate template) {
            this.template = template;
        }

        public AggrItem getAggrItem() {
            return aggrItem;
        }
    }
}
