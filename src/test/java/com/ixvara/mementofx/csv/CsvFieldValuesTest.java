/*
 * Runs each field type's CSV parser and exporter on sample cells. field builds an entry field for
 * a controller, parse feeds a cell through the controller's parser with its default options, and
 * export formats the field back with the exporter's defaults. Choice fields are checked against
 * saved items and custom dividers, and cells a type can't read must throw FieldParseException.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.TimeFieldController;
import com.ixvara.resources.CommonStrings;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Each kind of value goes from a CSV cell into a field and back out, through the field type's
 * parser and exporter; a value the type can't read is reported.
 */
class CsvFieldValuesTest {
    /**
     * One library id shared by every test field.
     */
    private static final String LIB = UUID.randomUUID().toString();

    @BeforeAll
    static void strings() {
        // Each string lookup returns its key, so no resources are needed for messages.
        CommonStrings.GET.init(key -> key);
    }

    private static EntryField field(FieldControllerBase controller) {
        // Each call makes a new template and empty content, so no value carries over between
        // checks.
        return new EntryField(new FieldTemplate(UUID.randomUUID().toString(), "f", controller, LIB), new FieldContent());
    }

    @SuppressWarnings("unchecked")
    private static EntryField parse(EntryField field, String value) throws IFieldParser.FieldParseException {
        // The controller must implement IImportedField, or the cast throws.
        IFieldParser parser = ((IImportedField) field.getTemplate().getController()).getFieldParser();
        parser.parse(field, value, parser.getDefaultParserOptions());
        return field;
    }

    @SuppressWarnings("unchecked")
    private static String export(EntryField field) {
        var exporter = field.getTemplate().getController().getExporter();
        return exporter.format(field, exporter.getDefaultParserOptions());
    }

    @Test
    void valuesParseAndExport() throws Exception {
        assertEquals("some text", export(parse(field(new StringFieldController()), "some text")));
        assertEquals(42, parse(field(new IntFieldController()), "42").getContent().getIntContent());
        assertEquals("42", export(parse(field(new IntFieldController()), "42")));
        // A comma decimal is read: 2,5 gives 2.5.
        assertEquals(2.5, parse(field(new RealFieldController()), "2,5").getContent().getRealContent());
        // yes is read as true and 0 as false.
        assertEquals("true", export(parse(field(new BooleanFieldController()), "yes")));
        assertEquals("false", export(parse(field(new BooleanFieldController()), "0")));
        assertEquals("05.03.2021", export(parse(field(new DateFieldController()), "05.03.2021")));
        // A time without seconds exports with :00 added.
        assertEquals("14:30:00", export(parse(field(new TimeFieldController()), "14:30")));

        SingleChoiceFieldController single = new SingleChoiceFieldController();
        EntryField color = field(single);
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        items.create("Red");
        items.create("Green");
        items.create("Red, dark");
        single.saveItems(color.getTemplate(), items.list());
        // The cell is trimmed and matched without regard to case, so " green " becomes the item
        // Green.
        assertEquals("Green", export(parse(color, " green ")));
        // a single choice whose title holds the divider is one item
        assertEquals("Red, dark", export(parse(color, "Red, dark")));

        MultiChoiceFieldController multi = new MultiChoiceFieldController();
        EntryField tags = field(multi);
        multi.saveItems(tags.getTemplate(), items.list());
        // With ; as divider, Red and Green match items and Blue, which is no item, is dropped.
        multi.getFieldParser().parse(tags, "Red;Green;Blue", new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(";", false));
        assertEquals("Red|Green", multi.getExporter().format(tags, new ChoiceFieldFormatter.ChoiceFieldFormatterOptions("|", false)));
        // a divider is split on as typed, not as a pattern
        multi.getFieldParser().parse(tags, "Green|Blue", new ChoiceFieldFormatter.ChoiceFieldFormatterOptions("|", false));
        // Parsing again replaces the earlier choice: Green|Blue leaves Green alone.
        assertEquals("Green", export(tags));
    }

    @Test
    void badValuesAreReported() {
        // Each cell here is one the type can't read, so each must throw FieldParseException.
        assertThrows(IFieldParser.FieldParseException.class, () -> parse(field(new IntFieldController()), "4x"));
        assertThrows(IFieldParser.FieldParseException.class, () -> parse(field(new RealFieldController()), "two"));
        assertThrows(IFieldParser.FieldParseException.class, () -> parse(field(new BooleanFieldController()), "maybe"));
        assertThrows(IFieldParser.FieldParseException.class, () -> parse(field(new DateFieldController()), "31.02.x"));
    }
}
