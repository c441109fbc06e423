/*
 * Adds a currency to real-number fields: the template's string content holds a currency code,
 * which is used as a prefix on displayed values and sets how many fraction digits are shown. The
 * currency list and the per-currency data are loaded from classpath files through a shared loader.
 * A new template takes its initial code from the localized "money.default" string, and a currency
 * property placed first in the field's property sheet lets the user change it.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import org.controlsfx.control.PropertySheet;

public class MoneyFieldController extends RealFieldController{

    @Override
    public String getTitle() {
        return "field.type.money";
    }

    @Override
    public String getCode() {
        return "ft_money";
    }

    @Override
    public String getStringValue(EntryField field) {
        return getCurrentCurrencyCode(field.getTemplate()) + " " + super.getStringValue(field);
    }

    private String getCurrentCurrencyCode(FieldTemplate template) {
        return template.getContent().getStringContent();
    }

    private void setCurrency(FieldTemplate template, CurrencyMap.Currency currency) {
        template.getContent().setStringContent(currency.getCode());
    }

    private CurrencyMap.Currency getCurrency(FieldTemplate template) {
        return CurrencyMap.INSTANCE.getByCode(currencyFilesLoader, getCurrentCurrencyCode(template));
    }

    @Override
    protected DecimalFormat getDecimalFormatter(FieldTemplate template) {
        CurrencyMap.Currency currency = getCurrency(template);
        DecimalFormat formatter = super.getDecimalFormatter(template);

        formatter.setRoundingMode(RoundingMode.HALF_EVEN);
        formatter.setMaximumFractionDigits(currency != null ? currency.getDecimalDigits() : 2);
        formatter.setMinimumFractionDigits(formatter.getMaximumFractionDigits());

        return formatter;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        List<PropertySheet.Item> properties = super.getFieldProperties(template, controller);
        // Inserting at index 0 puts the currency selector above the inherited real-number
        // properties.
        properties.add(0, new SingleChoiceFieldPropertyItem<>("currency", CurrencyMap.Currency.class,
                                                        getCurrency(template), o-> setCurrency(template, o),
                                                        CurrencyMap.INSTANCE.listCurrency(currencyFilesLoader),
                                                                                new TitledObjectStringConverter<>()));

        return properties;
    }

    /**
     * Shared by every instance and passed to CurrencyMap for both lookups and listing.
     */
    public static final CurrencyMap.ICurrencyFilesLoader currencyFilesLoader = new CurrencyFilesLoaderImpl();
    private static class CurrencyFilesLoaderImpl implements CurrencyMap.ICurrencyFilesLoader {

        public CurrencyFilesLoaderImpl() {
        }

        @Override
        public String[] listCurrencyFiles() throws IOException {
            try (BufferedReader buffer = new BufferedReader(new InputStreamReader(
                    this.getClass().getResourceAsStream("/currency/currency.index")))) {
                return buffer.lines().toArray(String[]::new);
            }
        }

        @Override
        public InputStream openCurrencyFile(String fileName) throws IOException {
            // The name is resolved under /currency/ on the classpath. A missing resource gives
            // null from getResourceAsStream.
            return this.getClass().getResourceAsStream("/currency/" + fileName);
        }
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        content.setStringContent(CommonStrings.getString("money.default"));
        return content;
    }

}
