/*
 * Turns entries into a table with one category column followed by one numeric column per series,
 * or a single value column when there is no series, and adds axis options to the chart settings.
 * Rows come from grouping entries by category value and reducing each group with the value field's
 * function. The axis titles reach createChartOptionsMap from createChartData through the table's
 * custom user data, so the options can only be built for a table made by that method.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.builders.NColumnsChartOptionsBuilder;
import com.ixvara.mementofx.db.models.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.json.JSONException;

public abstract class GoogleNColumnChartRenderer extends GoogleChartRendererBase {

    @Override
    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable data) {
        final Map<String, Object> options = super.createChartOptionsMap(chartOptions, data);
        // Both casts assume the builder produced column-chart options and that the table carries
        // the Pair of category and value titles set in createChartData.
        final NColumnsChartOptionsBuilder.NColumnsChartOptions ncOptions = (NColumnsChartOptionsBuilder.NColumnsChartOptions) chartOptions;
        final Pair<String, String> axisNames = (Pair<String, String>) data.getCustomUserData();
        options.put(getCategoryAxisOptionKey(), createAxisOptions(axisNames.getKey(), ncOptions));
        options.put(getValuesAxisOptionKey(), createAxisOptions(axisNames.getValue(), ncOptions));
        return options;
    }

    /**
     * Overridable so a subclass can place the category and value axes under other option keys.
     */
    protected String getCategoryAxisOptionKey(){
        return "hAxis";
    }

    protected String getValuesAxisOptionKey(){
        return "vAxis";
    }

    private Map<String, Object> createAxisOptions(String axisTitle, final NColumnsChartOptionsBuilder.NColumnsChartOptions lineOptions) throws JSONException {
        final Map<String, Object> hAxis = new HashMap<>();
        // The title and slanted labels are set only when the options ask for them; otherwise the
        // axis map stays empty.
        if (lineOptions._displayAxisTitles)
            hAxis.put("title", axisTitle);

        if (lineOptions._rotateAxisLabels)
            hAxis.put("slantedText", true);

        return hAxis;
    }

    /**
     * Discrete categories are grouped by their text and so need a string column; otherwise the
     * field decides the column type.
     */
    protected ChartDataTable.ChartDataType getCategoryGoogleColumnType(final ChartOptionsBuilderBase.ChartCategoryField category, boolean discrete){
        return discrete ? ChartDataTable.ChartDataType.string : getDataTypeByField(category._field);
    }

    @Override
    public ChartDataTable createChartData(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category,
                                          ChartOptionsBuilderBase.ChartValueField value, ChartOptionsBuilderBase.ChartCategoryField series, boolean discrete) {

        String valuesAxisTitle = value._field.getTitle();
        String categoryAxisTitle = category._field.getTitle();

        final ChartDataTable data = new ChartDataTable();

        //header
        data.addCol(categoryAxisTitle, getCategoryGoogleColumnType(category, discrete));
        data.setCustomUserData(new Pair<>(categoryAxisTitle, valuesAxisTitle));

        if (series != null) {
            final Map<String, List<Entry>> itemsBySeries = groupItemByCategoryString(items, series);
            // Series order follows the grouping map's key order, and this same list indexes both
            // the header columns and the id sets.
            final List<String> cols = new ArrayList<>(itemsBySeries.keySet());

            final List<Set<String>> itemsIdsBySeries = new ArrayList<>();

            for (String col : cols) {
                data.addCol(col, ChartDataTable.ChartDataType.number);

                // Per-series id sets let each category group be split by series without grouping
                // again.
                itemsIdsBySeries.add( new HashSet<>(itemsBySeries.get(col).stream().map(Entry::getUUID).collect(Collectors.toList())) );
            }

            Map<? extends Object, List<Entry>> itemsByX = discrete ? groupItemByCategoryString(items, category) : groupItemByCategoryRaw(items, category);

            // category value followed by one value per series
            Object[] rowValues = new Object[cols.size() + 1];
            for (Map.Entry<? extends Object, List<Entry>> e : itemsByX.entrySet()){
                rowValues[0] = e.getKey(); //category x
                for(int i=0; i<cols.size(); ++i) {
                    final double functionValue;
                    //create masks by series && categories
                    final Set<String> seriesItemIds = itemsIdsBySeries.get(i);
                    final List<Entry> catAndSeriesItems = e.getValue().stream().filter(item -> seriesItemIds.contains(item.getUUID())).collect(Collectors.toList());
                    // Example: entries A (x 1, red), B (x 1, blue) and C (x 2, red), with series
                    // order red then blue, give rows [1, f([A]), f([B])] and [2, f([C]), null],
                    // where f is the value function.
                    if (catAndSeriesItems.size()>0) {
                        functionValue = value.function(catAndSeriesItems);
                        rowValues[i + 1] = functionValue;
                    }
                    else
                        rowValues[i + 1] = null;
                }

                data.addRow(rowValues);
            }
        }
        else{
            data.addCol(valuesAxisTitle, ChartDataTable.ChartDataType.number);

            final Map<? extends Object, List<Entry>> itemsByX = discrete ? groupItemByCategoryString(items, category) : groupItemByCategoryRaw(items, category);
            for(final Map.Entry<? extends Object, List<Entry>> e : itemsByX.entrySet()){
                final double functionValue = value.function(e.getValue());
                data.addRow(e.getKey(), functionValue);
            }
        }

        return data;
    }


}
