/*
 * Builds map locations for an entry field and passes the whole list to the saver. A JSGeolocations
 * value is walked through its next() chain, each node giving latitude, longitude and address. Any
 * other value is turned into a string and parsed as text, split on the options' divider and read
 * as alternating latitude and longitude.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.MapFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MapFieldController;
import com.lynden.gmapsfx.javascript.object.LatLong;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public class MapFieldParser implements IFieldParser<MapFieldFormatter.MapFieldFormatterOptions> {
    private BiConsumer<EntryField, List<MapFieldController.MapObject>> itemsSaver;

    public MapFieldParser(BiConsumer<EntryField, List<MapFieldController.MapObject>> itemsSaver) {
        this.itemsSaver = itemsSaver;
    }

    public void parseJavaScript(EntryField correspondingEntryField, Object value) throws FieldParseException {
        if (value != null && value instanceof JSGeolocations) {
            List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
            JSGeolocations jsGeolocations = (JSGeolocations) value;

            // The chain ends when next() returns null.
            while (jsGeolocations != null) {
                mapObjects.add(new MapFieldController.MapObject(
                        new LatLong(jsGeolocations.lat().doubleValue(), jsGeolocations.lng().doubleValue()),
                        jsGeolocations.address()));
                jsGeolocations = jsGeolocations.next();
            }

            itemsSaver.accept(correspondingEntryField, mapObjects);
        } else {
            parse(correspondingEntryField, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    public void parse(EntryField correspondingEntryField, String value, MapFieldFormatter.MapFieldFormatterOptions fieldFormatterOptions) throws FieldParseException {
        List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
        // With divider ";" the text "10.5;20.25;30;40" gives pairs "10.5,20.25" and "30,40", which
        // are passed to fromLatLng with "," as separator.
        String[] parts = value.split(Pattern.quote(fieldFormatterOptions.divider));

        // A last part without a partner is dropped without error, so "1;2;3" yields one location.
        for (int i = 0; i < parts.length && (i + 1) < parts.length; i += 2) {
            try {
                mapObjects.add(MapFieldController.MapObject.fromLatLng(parts[i] + "," + parts[i + 1], ","));
            } catch (Exception e) {
                // The first bad pair aborts the parse, and the saver is not called.
                throw new FieldParseException("Can't parse location: " + e.getLocalizedMessage(), e);
            }
        }
        // Empty text splits into one empty part and so gives no pairs; the saver then gets an
        // empty list.
        itemsSaver.accept(correspondingEntryField, mapObjects);
    }

    public IFieldFormatter getFieldFormatter() {
        return new MapFieldFormatter();
    }
}
