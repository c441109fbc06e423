/*
 * Checks that aggregation items saved on a real-valued field are calculated over a list of
 * entries, with results in the order the items were saved. It also checks that a string field
 * offers only the count function. The string lookup is set up once before the test, and each entry
 * carries the single price field.
 */
package com.ixvara.mementofx.aggr;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.resources.CommonStrings;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The aggregations set on a field are calculated over the shown entries.
 */
class AggrBuilderTest {

    @BeforeAll
    static void strings() {
        // Sets up the shared string lookup before the builder needs it, with each key mapped to
        // itself.
        CommonStrings.GET.init(key -> key);
    }

    private static AggrItem item(String function, String title, String filterRule) {
        AggrItem item = new AggrItem();
        item.setFunctionCode(function);
        item.setDisplayableTitle(title);
        item.setFilterRule(filterRule);
        return item;
    }

    private static Entry entry(FieldTemplate price, Double value) {
        FieldContent content = new FieldContent();
        content.setRealContent(value);
        // A null value still makes an entry, which the test uses for its unpriced third entry.
        return Entry.create(Collections.singletonList(new EntryField(price, content)), "lib");
    }

    @Test
    void countAndSumOverEntries() {
        FieldTemplate price = new FieldTemplate("price", "Price", new RealFieldController(), "lib");
        price.setNumber(1);
        AggrBuilder.saveAggrItems(price, Arrays.asList(
                item("sum", "Total", null),
                item("count", "Priced", null),
                item("count", "Expensive", "{\"v\":3,\"t\":1}")));
        // The sum is 2.5 + 4.0 = 6.5, and count skips the null price, giving 2. With its filter
        // rule, only one of the three entries is counted.
        List<Entry> entries = Arrays.asList(entry(price, 2.5), entry(price, 4.0), entry(price, null));

        // The sum is formatted with the default locale's NumberFormat, so the expected text
        // matches the machine's decimal separator.
        assertEquals(Arrays.asList("Total " + NumberFormat.getInstance().format(6.5), "Priced 2", "Expensive 1"),
                new AggrBuilder(Collections.singletonList(price)).calc(entries));

        FieldTemplate name = new FieldTemplate("name", "Name", new StringFieldController(), "lib");
        assertEquals(Collections.singletonList("count"), AggrBuilder.listSupportedFunctions(name).stream()
                .map(IAggrFunction::getCode).collect(Collectors.toList()));
    }
}
