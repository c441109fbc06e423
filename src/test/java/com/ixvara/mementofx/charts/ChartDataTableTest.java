package com.ixvara.mementofx.charts;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.charts.google.GoogleNColumnChartRenderer;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.StringFieldController;

import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChartDataTableTest {

    @Test
    void dataTableCountsEntriesByCategory() {
        CommonStrings.GET.init(key -> key);
        FieldTemplate genre = new FieldTemplate("genre", "Genre", new StringFieldController(), "lib");
        List<Entry> entries = new ArrayList<>();
        for (String value : new String[]{"Fantasy", "SciFi", "Fantasy"}) {
            Entry entry = Entry.createEmpty(List.of(genre), "lib");
            entry.getField("genre").getContent().setStringContent(value);
            entries.add(entry);
        }
        GoogleNColumnChartRenderer renderer = new GoogleNColumnChartRenderer() {
            @Override
            protected String getChartTemplateFileName() {
                return "/html/chart_column.html";
            }
        };

        ChartDataTable data = renderer.createChartData(entries, new ChartOptionsBuilderBase.ChartCategoryField(genre),
                new ChartOptionsBuilderBase.ChartValueField(genre, ChartOptionsBuilderBase.ChartFunction.COUNT), null, true);

        JSONObject json = new JSONObject(data.toString());
        assertEquals("string", json.getJSONArray("cols").getJSONObject(0).getString("type"));
        assertEquals("number", json.getJSONArray("cols").getJSONObject(1).getString("type"));
        assertEquals(2, json.getJSONArray("rows").length());
        assertEquals("Fantasy", json.getJSONArray("rows").getJSONObject(0).getJSONArray("c").getJSONObject(0).getString("v"));
        assertEquals(2.0, json.getJSONArray("rows").getJSONObject(0).getJSONArray("c").getJSONObject(1).getDouble("v"));
        assertEquals(1.0, json.getJSONArray("rows").getJSONObject(1).getJSONArray("c").getJSONObject(1).getDouble("v"));
    }
}
