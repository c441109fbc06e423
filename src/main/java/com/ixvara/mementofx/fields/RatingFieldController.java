/*
 * Star rating field type. The value is the entry's integer content, drawn with the ControlsFX
 * Rating control out of a maximum kept in the template's real content. The edit node is a VBox
 * wrapping the Rating, and saving, validation and value setting reach the control through
 * getRatingNode. The same integer serves as a double for calculations, scripts, number filtering
 * and sorting. A missing value reads as 0 for display and numbers, but isEmptyValue still treats
 * it as empty.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.IntFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.Rating;
import org.mozilla.javascript.Scriptable;

public class RatingFieldController extends FieldControllerBase implements IFieldDoubleValue, ICalcValue, IImportedField {

    /**
     * Used whenever the template holds no maximum or a non-positive one.
     */
    public static final int DEFAULT_MAX_RATING = 5;

    @Override
    public String getTitle() {
        return "field.type.rating";
    }

    @Override
    public String getCode() {
        return "ft_rating";
    }

    public int getMaxRating(FieldTemplate template) {
        Double res = template.getContent().getRealContent();
        // A stored 7.9 gives 7 stars. Null, 0 or -2 fall back to 5.
        return res == null || res.intValue() <= 0 ? DEFAULT_MAX_RATING : res.intValue();
    }

    public void setMaxRating(FieldTemplate template, int rating) {
        template.getContent().setRealContent(Integer.valueOf(rating).doubleValue());
    }

    @Override
    public String getStringValue(EntryField field) {
        Integer res = field.getContent().getIntContent();
        return res != null ? String.valueOf(res) : "";
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getIntContent() == null;
    }

    private int getRating(EntryField field) {
        // Missing content shows as zero stars instead of failing on unboxing.
        return field.getContent().getIntContent() != null ? field.getContent().getIntContent() : 0;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Rating rating = new Rating(getMaxRating(field.getTemplate()),getRating(field));
        // Disabled so the stars on the view card cannot be changed.
        rating.setDisable(true);
        return new VBox(rating);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        return new VBox(new Rating(getMaxRating(field.getTemplate()), getRating(field)));
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The cast drops any fraction of the control's double rating, so 3.0 is stored as 3. Zero
        // stars is stored as 0, not as empty.
        field.getContent().setIntContent((int) getRatingNode(node).getRating());
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        Rating rating = getRatingNode(node);
        // The bound property is true only while at least one star is chosen.
        property.bind(rating.ratingProperty().greaterThan(0));

        return true;
    }

    private Rating getRatingNode(Node editNode) {
        // Assumes the node came from createCardEdit, whose VBox holds the Rating as its only
        // child.
        return (Rating) ((VBox)editNode).getChildren().get(0);
    }

    @Override
    public Node createListStatusView(EntryField field) {
        Rating rating = new Rating(getMaxRating(field.getTemplate()), getRating(field));
        rating.setDisable(true);
        rating.getStyleClass().setAll("small_rating");
        return rating;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // ObjectUtils.compare orders null before any number, so unrated entries come first in
        // ascending order.
        return ObjectUtils.compare(field1.getContent().getIntContent(),field2.getContent().getIntContent());
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // Unrated entries count as 0 here, while isEmptyValue reports them as empty.
        return (double)getRating(field);
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        return DecimalFormat.getIntegerInstance();
    }

    @Override
    public IFieldFilter getFilter() {
        return new NumberFieldFilter();
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // New entries copy the template's default rating, which may be null.
        content.setIntContent(template.getContent().getIntContent());

        return content;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return getDoubleValue(field);
    }

    @Override
    public IFieldParser getFieldParser() {
        return new IntFieldParser();
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE,FieldUsage.USAGE_IN_HINT,FieldUsage.USAGE_IN_STATUS};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // IntStream.range excludes its upper bound, so the maximum choices run from 2 to 10 and
        // the default choices from 0 to 10. Each setter writes straight into the template content.
        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem<>("maxRating", Integer.class,
                        getMaxRating(template), o -> setMaxRating(template, o), IntStream.range(2, 11).boxed().collect(Collectors.toList()), new IntegerStringConverter()))
                .add(new SingleChoiceFieldPropertyItem("defaultValue", Integer.class,
                        template.getContent().getIntContent(), o -> template.getContent().setIntContent((Integer) o),
                        IntStream.range(0, 11).boxed().collect(Collectors.toList()), new IntegerStringConverter()))
                .addRequired(template)
                .build();
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        // Templates start with a default of 0. Through createDefaultEmptyContent, new entries
        // therefore begin at zero stars rather than empty.
        content.setIntContent(0);
        return content;
    }

    @Override
    public void setCardEditValue(EntryField field,Node node, Object value) {
        super.setCardEditValue(field, node, value);
        if (value != null) {
            // Numbers are truncated, so 4.8 gives 4. Text is parsed as an integer, with 0 on
            // failure: "4" gives 4, while "4.5" and "four" give 0.
            getRatingNode(node).setRating(value instanceof Number ? ((Number)value).intValue() :
                    NumberUtils.toInt(value.toString(), 0));

        } else {
            // A null value clears the stars.
            getRatingNode(node).setRating(0);
        }
    }
}
