package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.mementofx.aggr.functions.CountAggrFunction;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.exporters.DefaultFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.stages.IEditEntryLayoutBuilderStage;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

/**
 * Field type base class.
 */
public abstract class FieldControllerBase {

    /**
     * LinkedHashMap keeps the registration order, and listTypes exposes the types in that order.
     */
    private final static Map<String, FieldControllerBase> controllersMap = new LinkedHashMap<>();

    static {
        // Controllers are keyed by getCode(). A repeated code replaces the earlier controller but
        // keeps the earlier position in the map.
        register(new StringFieldController(),
                new IntFieldController(),
                new RealFieldController(),
                new MoneyFieldController(),
                new ImageFieldController(),
                new DateFieldController(),
                new DateTimeFieldController(),
                new TimeFieldController(),
                new BooleanFieldController(),
                new SingleChoiceFieldController(),
                new MultiChoiceFieldController(),
                new RadioFieldController(),
                new CheckboxesFieldController(),
                new FileFieldController(),
                new RatingFieldController(),
                new PasswordFieldController(),
                new PhoneFieldController(),
                new URLFieldController(),
                new EmailFieldController(),
                new LinkToEntryFieldController(),
                new ContactFieldController(),
                new BarcodeFieldController(),
                new IntListFieldController(),
                new AudioFieldController(),
                new PaintFieldController(),
                new MapFieldController(),
                new CalcFieldController(),
                new JavaScriptFieldController(),
                new RichTextFieldController(),
                new SubheaderFieldController());
    }

    public static Collection<FieldControllerBase> listTypes() {
        // This is a live view of the registry, not a copy.
        return controllersMap.values();
    }

    private static void register(FieldControllerBase ... controllers) {
        for (FieldControllerBase controller : controllers ) {
            controllersMap.put(controller.getCode(), controller);
        }
    }

    public static FieldControllerBase getController(String code) {
        // Returns null for an unregistered code.
        return controllersMap.get(code);
    }

    public abstract String getTitle();

    public abstract String getCode();

    /**
     * Получение текстового значения поля.
     */
    public abstract String getStringValue(EntryField field);

    public abstract boolean isEmptyValue(EntryField field);

    /**
     * Основное значение поля. Выводится под название поля. Может быть расширено дополнительными визуальными элементами (лиза, рейтинг, изображения).
     * @param field Поле.
     * @param parent Родительский элемент, который можно использовать например для открытия диалоговых окон.
     * @return Созданный компонент для отображения.
     */
    public abstract Node createCardView(EntryField field, Pane parent);

    /**
     * Создание элемента в карточке в режиме редактирования.
     * @param field Поле.
     * @param parent Родительский диалоговый элемент.
     * @return Созданный элемент.
     */
    public Node createCardEdit(EntryField field, Pane parent) {
        // By default the edit element is the same node as the read-only view.
        return createCardView(field, parent);
    }

    /**
     * Установка значения контейнера (в общем случае созданного ранее методом createCardEdit).
     * @param field Поле.
     * @param node Контейнер.
     * @param value Значение.
     */
    public void setCardEditValue(EntryField field, Node node, Object value) {};

    /**
     * Установка валидатора на созданный методом createCardEdit контейнера.
     *
     * @param node компонента редактирования
     * @param property свойство валидатора
     * @return <b>true</b> если валидатор был установлен.
     */
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // false tells the caller that no validator was bound to the property.
        return false;
    }

    /**
     * Сохранение сконфигурированного редактора ad-hoc поля.
     * @param node Контейнер поля.
     * @param field Поле.
     */
    public void saveCardEdit(Node node, EntryField field) {}

    /**
     * Выравнивание заголовка в списке полей.
     */
    public static enum FieldTitlePosition {
        NONE,
        ABOVE,
        LEFT,
        LEFT_TOP,
        LEFT_CENTER,
        DEFAULT
    }

    /**
     * Позиция заголовка.
     * @param field поле
     * @return Позиция
     */
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT;
    }

    /**
     * Позиция заголовка.
     * @param field поле
     * @return Позиция
     */
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        // Defaults to the view position, so subclasses that override only the view method change
        // both.
        return getViewFieldTitlePosition(field);
    }

    /**
     * Поле сортируется.
     */
    public boolean isSorted() { return true; }

    /**
     * Поле группируется.
     */
    public boolean isGrouped() { return true; }

    /**
     * Функция сравнения двух значений. Используется для сортировки.
     * @param field1 первого поле.
     * @param field2 второго поля.
     * @return -1, 0 или 1 в аналогии с методо {@link java.util.Comparator#compare(Object, Object)}.
     */
    public abstract int compare(EntryField field1, EntryField field2);

    /**
     * Возвращает URI для отображения миниатюры в списке карточке.
     */
    public String getListThumbURI(EntryField field) {
        return null;
    }

    public static class FieldJsonOptionBase {
        public String fieldDelimiter;
        public int colSpan = 1;
    }

    private final static Gson gson = new Gson();

    /**
     * Получение настроечных параметров из Json.
     */
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return FieldJsonOptionBase.class;
    }

    protected FieldJsonOptionBase createDefaultFieldJsonOption() throws IllegalAccessException, InstantiationException {
        // newInstance needs an accessible no-arg constructor on the class returned by
        // getJsonOptionsClass.
        return getJsonOptionsClass().newInstance();
    }

    /**
     * Достаёт настроечные параметры поля.
     * @param template Описание поля.
     * @return Настроечные параметры.
     */
    public FieldJsonOptionBase getJsonOptions(FieldTemplate template) {
        try {
            // Null or empty JSON yields a fresh default instance. Any failure, either in
            // reflection or in Gson parsing, is rethrown unchecked.
            return StringUtils.isEmpty(template.getOptionsJson()) ? createDefaultFieldJsonOption() : gson.fromJson(template.getOptionsJson(), getJsonOptionsClass());
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void saveJsonOptions(FieldTemplate template, FieldJsonOptionBase options) {
        // Replaces the whole options JSON with the serialized object.
        template.setOptionsJson(gson.toJson(options));
    }


    /**
     * Создатель отображения поля в списке.
     * @param field Поле
     * @return Созданный компонент.
     */
    public Node createListStatusView(EntryField field) {
        Label label = new Label(getStringValueAsListStatus(field));
        label.setStyle("-fx-font-size:12;");
        return label;
    }

    protected int getEditWidthDefault(EntryField field) {
        // Gives 360 by default, and 360 + 120 = 480 when the title sits above the control.
        int width = 360;

        if (getEditFieldTitlePosition(field) == FieldTitlePosition.ABOVE) {
            width += 120;
        }
        return width;
    }

    protected void setEditWidth(EntryField field, Region control) {
        // The field argument is not used. The control may shrink to 100 and otherwise grows to
        // fill the available width.
        control.setMinWidth(100);
        control.setPrefWidth(Integer.MAX_VALUE);
        control.setMaxWidth(Integer.MAX_VALUE);
    }

    /**
     * Строковое значение для отображения на списке.
     * @param field Поле.
     * @return Сроковое отображение.
     */
    protected String getStringValueAsListStatus(EntryField field) {
         return getStringValue(field);
    }

    /**
     * Создание дефолтного значения поля.
     */
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        return new FieldContent();
    }

    /**
     * Создание нового элемента массива.
     */
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent tc = new TemplateContent();
        // Both the field UUID and the owner UUID are set to the same template UUID.
        tc.setFieldUUID(templateUUID);
        tc.setOwnerUUID(templateUUID);
        return tc;
    }

    /**
     * Получение объекта-фильтра для поиска записей.
     * @return Фильтр.
     */
    public IFieldFilter getFilter() {
        return null; //по умолчанию не поддерживается.
    }

    public String getRawStringValue(EntryField field) {
        return getStringValue(field);
    }

    /**
     * The value as an object for grouping; typed controllers return their own type.
     */
    public Object getObjectValue(EntryField field) {
        return getStringValue(field);
    }

    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter fieldsController) {
        //default properties
        return Collections.emptyList();
    }

    public FieldUsage[] listRoles() {
        // USAGE_IN_ICON is not offered by default.
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS};
    }

    /**
     * Создание значения поля для JavaScript.
     * @param field поле.
     * @param scope скоуп текущего вычисляемого выражения.
     * @return Tолько скалярные значения и представленные в виде массивов
     */
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return field.getStringValue(); //by DEFAULT
    }

    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType());
    }

    //for hide field by depends
    public boolean isVisible(EntryField field) {
        return true;//default
    }

    protected EntryLayoutBuilder getEntryLayoutBuilder(Pane parent) {
        // The parent must already be in a scene whose window implements
        // IEditEntryLayoutBuilderStage. Otherwise this throws.
        return ((IEditEntryLayoutBuilderStage)parent.getScene().getWindow()).getEntryLayoutBuilder();
    }

    /**
     * Count is offered for every field, the other aggregations for numeric fields.
     */
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        return function instanceof CountAggrFunction || this instanceof IFieldDoubleValue;
    }

    /**
     * The aggregation result can be shown in a chosen format (number, date, time...).
     */
    public boolean isSupportAggregationResultFormat() {
        return false;
    }

    public boolean isTemplateContentCompatible(FieldControllerBase fromType) {
        return fromType.getClass().equals(this.getClass());
    }

    public boolean isCanBeUnique() {
        return true;
    }

    public boolean isSupportPrefill() {
        return true;
    }

    public IFieldGroupBuilder getGroupBuilder() {
        return null;
    }

    public void setEditFieldChangeListener(Node editView, EntryField editorField, Callback<EntryField, Void> callbackForSave) {
    }

    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<String> fieldTableColumn = new FieldTableColumn<>(field);
        // The cell shows the string value of the row entry's field with this template's UUID.
        fieldTableColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getField(field.getUuid()).getStringValue()));
        return fieldTableColumn;
    }

    public IFieldExporter getExporter() {
        return new DefaultFieldExporter();
    }

    protected Class<?> getAttributesClass() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttributes(FieldContent content) {
        // Returns null when the type declares no attributes class or nothing is stored.
        if (getAttributesClass() == null || CommonUtils.isEmpty(content.getAttr())) {
            return null;
        }
        return (T) gson.fromJson(content.getAttr(), getAttributesClass());
    }

    public void setAttributes(FieldContent content, Object attr) {
        // A null attribute clears the stored string instead of writing "null".
        content.setAttr(attr != null ? gson.toJson(attr) : null);
    }
}
