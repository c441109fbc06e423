/*
 * Keeps the single static map from type code to controller, filled once when the class
 * initialises, so one shared instance serves every field of a type. The insertion-ordered map
 * makes FieldControllerBase.listTypes report types in the order they are registered here.
 */
package com.ixvara.mementofx.fields;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldControllerRegistry {
    /**
     * FieldControllerBase reads this public map directly; it is filled once when the class
     * initialises, and later changes would affect every lookup.
     */
    public static final Map<String, FieldControllerBase> controllersMap = new LinkedHashMap<>();

    static {
        // The order of this list is the order in which listTypes returns the types.
        register(
                new StringFieldController(),
                new IntFieldController(),
                new RealFieldController(),
                new MoneyFieldController(),
                new ImageFieldController(),
                new DateFieldController(),
                new DateTimeFieldController(),
                new TimeFieldController(),
                new DurationFieldController(),
                new BooleanFieldController(),
                new SingleChoiceFieldController(),
                new MultiChoiceFieldController(),
                new RadioFieldController(),
                new CheckboxesFieldController(),
                new TreeFieldController(),
                new DynamicListFieldController(),
                new TagsFieldController(),
                new FileFieldController(),
                new RatingFieldController(),
                new PasswordFieldController(),
                new PhoneFieldController(),
                new URLFieldController(),
                new EmailFieldController(),
                new LinkToEntryFieldController(),
                new LookupFieldController(),
                new EmbeddedObjectFieldController(),
                new ContactFieldController(),
                new BarcodeFieldController(),
                new IntListFieldController(),
                new AudioFieldController(),
                new PaintFieldController(),
                new MapFieldController(),
                new CalcFieldController(),
                new JavaScriptFieldController(),
                new ButtonFieldController(),
                new RichTextFieldController(),
                new SubheaderFieldController(),
                new ColorFieldController(),
                new UserFieldController()
        );
    }

    /**
     * Keys come from getCode(). A repeated code replaces the earlier controller but keeps the
     * earlier one's position in the LinkedHashMap.
     */
    private static void register(FieldControllerBase... services) {
        for(FieldControllerBase c : services) {
            controllersMap.put(c.getCode(), c);
        }
    }
}
