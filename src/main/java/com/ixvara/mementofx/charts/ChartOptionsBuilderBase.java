package com.ixvara.mementofx.charts;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;

import java.util.List;
import java.util.Objects;

/**
 * Collects the options of a chart: its title, legend, and the fields of the categories, values and
 * series. Subclasses add the options of their chart kind.
 */
public abstract class ChartOptionsBuilderBase<T extends ChartOptionsBuilderBase.ChartOptions> {
    protected final T options;

    protected ChartOptionsBuilderBase(T options) {
        this.options = options;
    }

    public ChartOptionsBuilderBase<T> setTitle(String title) {
        options._title = title;
        return this;
    }

    public ChartOptionsBuilderBase<T> setShowLegend(boolean showLegend) {
        options._showLegend = showLegend;
        return this;
    }

    public T build() {
        return options;
    }

    public static class ChartOptions {
        public String _title;
        public boolean _showLegend = true;
    }

    /**
     * A library field used by a chart.
     */
    public static class ChartField {
        private final FieldTemplate template;

        public ChartField(FieldTemplate template) {
            this.template = template;
        }

        public FieldTemplate getTemplate() {
            return template;
        }

        public String getTitle() {
            return template.getTitle();
        }
    }

    public static class ChartCategoryField {
        public final ChartField _field;

        public ChartCategoryField(FieldTemplate template) {
            _field = new ChartField(template);
        }
    }

    public enum ChartFunction {
        COUNT, SUM, AVERAGE, MIN, MAX
    }

    /**
     * The value of a group of entries: their count, or the sum, average, minimum or maximum of a
     * number field, over the entries that have a value.
     */
    public static class ChartValueField {
        public final ChartField _field;
        public final ChartFunction _function;

        public ChartValueField(FieldTemplate template, ChartFunction function) {
            _field = new ChartField(template);
            _function = function;
        }

        public double function(List<Entry> entries) {
            if (_function == ChartFunction.COUNT) return entries.size();
            FieldTemplate template = _field.getTemplate();
            var values = entries.stream().map(e -> {
                EntryField field = e.getField(template.getUuid());
                return field != null && template.getController() instanceof IFieldDoubleValue number ? number.getDoubleValue(field) : null;
            }).filter(Objects::nonNull).mapToDouble(Double::doubleValue);
            return switch (_function) {
                case SUM -> values.sum();
                case AVERAGE -> values.average().orElse(0);
                case MIN -> values.min().orElse(0);
                case MAX -> values.max().orElse(0);
                default -> entries.size();
            };
        }
    }
}
