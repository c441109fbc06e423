/*
 * Exports a map field as one text cell holding the coordinates of all its map objects, and
 * supplies the formatter whose options choose the divider.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.MapFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.List;

public class MapFieldExporter implements IFieldExporter<MapFieldFormatter.MapFieldFormatterOptions> {

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new MapFieldFormatter();
    }

    @Override
    public String format(EntryField field, MapFieldFormatter.MapFieldFormatterOptions options) {
        // The divider goes between objects and is also passed to each object's own coordinate
        // formatting. A field with no objects yields an empty string.
        StringBuilder res = new StringBuilder();
        List<MapFieldController.MapObject> coords = ((MapFieldController) field.getTemplate().getController()).getObjects(field);
        coords.stream().forEach(c -> {
            if(res.length() > 0) {
                res.append(options.divider);
            }
            res.append(c.getFormattedLatLng(options.divider));
        });
        return res.toString();
    }
}
