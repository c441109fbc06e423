package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.List;

import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionException;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Gives a calc expression the values of the entry's fields: #{Price} is the value of the field
 * named Price. Numbers are passed as numbers, texts quoted; an empty number is 0.
 * <p>
 * Aggregation functions take arrays over linked entries: "Items.Price" is Price of each entry
 * linked by the field Items, "Items?Count" is the link attribute Count of each link.
 */
public class CalcVariableResolver implements VariableResolver {
    private final Entry entry;

    public CalcVariableResolver(Entry entry) {
        this.entry = entry;
    }

    @Override
    public String resolveVariable(String name) throws FunctionException {
        EntryField field = entry.getFieldByName(name);
        if (field == null) {
            throw new FunctionException("Field not found: " + name);
        }
        return toCalcValue(field);
    }

    private static String getCalcValue(EntryField field) {
        Object controller = field.getTemplate().getController();
        return controller instanceof ICalcValue ? ((ICalcValue) controller).getCalcValue(field)
                : field.getTemplate().getController().getRawStringValue(field);
    }

    static String toCalcValue(EntryField field) {
        String value = getCalcValue(field);
        if (value == null || value.isEmpty()) {
            return field.getTemplate().getController() instanceof IFieldDoubleValue ? "0" : "''";
        }
        return NumberUtils.isCreatable(value) ? value : "'" + value.replace("'", "") + "'";
    }

    /**
     * Fills the array with the values the reference names and returns the template of those values.
     */
    public FieldTemplate resolveVariableArray(String reference, List<String> array) throws FunctionException {
        boolean attribute = reference.contains("?");
        String[] parts = reference.split(attribute ? "\\?" : "\\.", 2);
        EntryField linkField = entry.getFieldByName(parts[0].trim());
        if (linkField == null || !(linkField.getTemplate().getController() instanceof LinkToEntryFieldController)) {
            throw new FunctionException("Link field not found: " + parts[0]);
        }
        LinkToEntryFieldController controller = (LinkToEntryFieldController) linkField.getTemplate().getController();
        String name = parts.length > 1 ? parts[1].trim() : "";
        List<Entry> linked = controller.getEntries(linkField, LinkToEntryFieldController.getSlaveLibraryUUID(linkField.getTemplate()));

        if (attribute) {
            FieldTemplate attrTemplate = controller.getAttributeTemplates(linkField.getTemplate()).stream()
                    .filter(t -> t.getTitle().equalsIgnoreCase(name)).findFirst()
                    .orElseThrow(() -> new FunctionException("Attribute not found: " + name));
            LinkToEntryFieldController.RelationAttributes attributes =
                    (LinkToEntryFieldController.RelationAttributes) controller.getAttributes(linkField.getContent());
            for (int i = 0; i < linked.size(); i++) {
                FieldContent content = attributes != null ? attributes.getAttributeContent(i, attrTemplate, null) : null;
                array.add(content != null ? getCalcValue(new EntryField(attrTemplate, content)) : null);
            }
            return attrTemplate;
        }

        FieldTemplate template = null;
        for (Entry e : linked) {
            EntryField f = e.getFieldByName(name);
            if (f != null) {
                template = f.getTemplate();
                array.add(getCalcValue(f));
            }
        }
        return template;
    }

    /**
     * An aggregation over the values of an array reference.
     */
    public interface IRefAggregationFunction {
        String aggregate(List<String> values, FieldTemplate template);
    }
}
