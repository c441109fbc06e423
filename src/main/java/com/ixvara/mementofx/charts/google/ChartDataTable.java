/*
 * Builds the JSON table that Google Charts reads as a DataTable. Columns are declared first with a
 * label and a type, then each row is converted cell by cell according to the type of the column at
 * the same position. Date, datetime and timeofday cells pass through a writer that produces the
 * chart's date or time notation, while string and number cells are stored as given. Per-column
 * formatters add a display string beside the stored value. toString emits the columns and rows
 * together as one object.
 */
package com.ixvara.mementofx.charts.google;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartDataTable {

    /**
     * The constant names are written verbatim as the column "type", and addRow turns that text
     * back into a constant with valueOf, so they must stay spelled as the chart's type names.
     */
    public enum ChartDataType{
        string,
        number,
        date(new DateGoogleChartDataWriter()),
        datetime(new DateTimeGoogleChartDataWriter()),
        timeofday(new TimeGoogleChartDataWriter());

        /**
         * Null for string and number, which tells addRow to store values unchanged.
         */
        IGoogleChartDataWriter _dataWriter;

        ChartDataType(){
        }

        ChartDataType(IGoogleChartDataWriter dataWriter){
            _dataWriter = dataWriter;
        }

        IGoogleChartDataWriter getDataWriter(){ return _dataWriter; }
    }

    private JSONArray _cols = new JSONArray();
    private JSONArray _rows = new JSONArray();
    private final Map<Integer, IGoogleChartDataFormatter> _formatters = new HashMap<>();
    private Object _customUserData;

    public void addCol(String title, ChartDataType type){
        try {
            JSONObject col = new JSONObject();
            col.put("label", title);
            col.put("type", type.name());
            _cols.put(col);
        }catch(JSONException e){ throw new RuntimeException(e); }
    }

    public String getColTitle(int index) throws JSONException {
        return _cols.getJSONObject(index).getString("label");
    }

    /**
     * Each value is converted using the type of the column at the same index, so all columns must
     * be added before any row. A row with more values than columns fails on the column lookup and
     * surfaces as a RuntimeException, while a shorter row simply leaves the trailing cells out.
     */
    public void addRow(Object... objects){
        try {
            JSONObject row = new JSONObject();
            JSONArray rowArray = new JSONArray();

            for(int i = 0; i<objects.length; ++i){
                JSONObject val = new JSONObject();
                String type = _cols.getJSONObject(i).getString("type");
                IGoogleChartDataWriter dataWriter = ChartDataType.valueOf(type).getDataWriter();

                Object value = objects[i];

                if (dataWriter!=null)
                    val.put("v", dataWriter.toGoogleDataType(value));
                else
                if (value instanceof Double) {
                    // JSON has no literal for infinite or NaN numbers, so those doubles are sent
                    // as strings instead of being rejected by put.
                    if (Double.isInfinite((Double) value))
                        val.put("v", "infinity");
                    else
                    if (Double.isNaN((Double) value))
                        val.put("v", "NaN");
                    else
                        val.put("v", value);
                }
                else
                    val.put("v", value);

                // The formatter receives the original value, not the writer's converted form, and
                // a null result leaves the cell without an "f" display string.
                IGoogleChartDataFormatter formatter = _formatters.get(i);
                if (formatter!=null){
                    String fvalue = formatter.format(value);
                    if (fvalue!=null)
                        val.put("f", fvalue);
                }
                rowArray.put(val);
            }
            row.put("c", rowArray);

            _rows.put(row);
        }catch(JSONException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Keyed by column position, so it applies only to rows added afterwards, and a second call for
     * the same index replaces the earlier formatter.
     */
    public void setFormatter(int colIndex, IGoogleChartDataFormatter formatter){
        _formatters.put(colIndex, formatter);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("cols", _cols);
            json.put("rows", _rows);
        }catch(JSONException e){
            throw new RuntimeException(e);
        }

        return json.toString();
    }

    /**
     * An opaque slot carried with the table; the column-chart renderer stores its axis titles here
     * as a Pair.
     */
    public Object getCustomUserData() {
        return _customUserData;
    }

    public void setCustomUserData(Object customUserData) {
        _customUserData = customUserData;
    }

    private static class DateGoogleChartDataWriter implements ChartDataTable.IGoogleChartDataWriter {
        @Override
        public Object toGoogleDataType(final Object value) {
            if (value==null || !(value instanceof Date))
                return value;

            final Date date = (Date)value;
            final Calendar cal = DateUtils.toCalendar(date);
            // Calendar.MONTH is zero-based, so a date in March yields month 2, matching the
            // zero-based months of a JavaScript Date. Values that are not Dates pass through
            // unchanged.
            return "Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DAY_OF_MONTH) + ")";
        }
    }

    private static class DateTimeGoogleChartDataWriter implements ChartDataTable.IGoogleChartDataWriter{
        @Override
        public Object toGoogleDataType(final Object value) {
            if (value==null || !(value instanceof Date))
                return value;

            final Date date = (Date)value;
            final Calendar cal = DateUtils.toCalendar(date);
            // Same form as the date writer plus the hour of day and the minute; seconds are not
            // included.
            return "Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DAY_OF_MONTH) + "," +
                    cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE) + ")";
        }
    }

    private static class TimeGoogleChartDataWriter implements ChartDataTable.IGoogleChartDataWriter{
        @Override
        public Object toGoogleDataType(final Object value) {
            if (value==null || !(value instanceof Integer))
                return value;

            final JSONArray array = new JSONArray();

            // The value is a count of seconds: 5400 gives hours 1 and minutes 5400/60 - 60 = 30,
            // so the cell becomes [1,30,0,0], with the seconds and milliseconds slots left at
            // zero.
            final int numberSecond = (Integer)value;
            final int hours = numberSecond / (60*60);
            array.put(hours);
            array.put((numberSecond / 60) - hours * 60);
            array.put(0);
            array.put(0);

            return array;
        }
    }

    public static interface IGoogleChartDataFormatter {
        String format(Object data);
    }

    public static interface IGoogleChartDataWriter {
        Object toGoogleDataType(Object data);
    }

    public static interface IGoogleChartDataTypeOwner {
        ChartDataType getChartDataType();
    }

}
