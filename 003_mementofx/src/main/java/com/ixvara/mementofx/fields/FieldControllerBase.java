/*
 * The abstract base that every field type's controller extends, defining how an EntryField is
 * turned into text and JavaFX nodes, compared, exported, parsed, written to a SQL shadow column
 * and which features the type offers. Subclasses must supply the code, icon id, title, string
 * value, emptiness test and comparison. The other members have defaults, most of which route
 * through getStringValue or the exporter and parser. Per-template options live as JSON in the
 * FieldTemplate and are decoded by one shared Gson into getJsonOptionsClass(). Colorize rules
 * built from those options are cached per library, and the static lookups read
 * FieldControllerRegistry, which is keyed by getCode().
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.csv.exporters.DefaultFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.stages.IEditEntryLayoutBuilderStage;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.theme.FontOptions;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public abstract class FieldControllerBase {

    /**
     * One Gson instance is shared by all controllers for both template options and content
     * attributes; Gson instances can be shared across threads.
     */
    private static Gson gson = new Gson();


    /**
     * Key under which the registry stores this controller; two controllers with the same code
     * cannot both be registered, because the later one replaces the earlier.
     */
    public abstract String getCode();

    public abstract String getIconId();

    public abstract String getTitle();

    public abstract String getStringValue(EntryField field);

    public abstract boolean isEmptyValue(EntryField field);

    /**
     * The label wraps and justifies the plain string value, then takes its colour from the
     * template's cached colorize rules; parentPane is not used here.
     */
    public Node createCardView(EntryField field, Pane parentPane) {
        Label view = new Label(getStringValue(field));
        view.setWrapText(true);
        view.setTextAlignment(TextAlignment.JUSTIFY);
        view.setStyle("-fx-font-size:1.0em;");
        getFieldValueColorize(field.getTemplate()).setColor(field, view);
        return view;
    }

    /**
     * Types without an editor of their own fall back to the read-only view, so they show their
     * value but cannot change it.
     */
    public Node createCardEdit(EntryField field, Pane parentPane) {
        return createCardView(field, parentPane);
    }

    public void setCardEditValue(EntryField field, Node editView, Object value) { }

    /**
     * By default no validator is bound and false is returned; setCardEditValue and saveCardEdit
     * are likewise no-ops until a subclass overrides them.
     */
    public boolean bindEditValidator(Node editView, BooleanProperty valueProperty) {
        return false;
    }

    public void saveCardEdit(Node editView, EntryField field) {
    }

    public enum FieldTitlePosition {
        NONE, ABOVE, LEFT, LEFT_TOP, LEFT_CENTER, INVISIBLE_LEFT, DEFAULT
    }

    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT;
    }

    /**
     * Unless overridden, the edit layout places the title where the view layout does, which
     * defaults to LEFT.
     */
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return getViewFieldTitlePosition(field);
    }


    public boolean isSorted() { return true; }

    public boolean isGrouped() { return true; }

    public abstract int compare(EntryField f1, EntryField f2);

    /**
     * An empty field, or a controller with no exporter, yields ""; otherwise the value is exported
     * with the formatter's default options, or null options when there is no formatter.
     * trimToEmpty also turns a null export into "".
     */
    public String getAIValue(EntryField field) {
        IFieldExporter exporter = getExporter();
        if (exporter != null && !isEmptyValue(field)) {
            IFieldFormatter formatter = exporter.getFieldFormatter();
            return StringUtils.trimToEmpty(exporter.format(field, formatter != null ? formatter.getDefaultFormatterOptions() : null));
        }
        return "";
    }

    /**
     * Only controllers that implement IImportedField and return a parser do anything here; for any
     * other type the value is ignored without error.
     */
    public void parseFromAI(EntryField field, String value) throws IFieldParser.FieldParseException {
        if ((this instanceof IImportedField)) {
            IImportedField importedField = (IImportedField) this;
            if (importedField.getFieldParser() != null) {
                importedField.getFieldParser().parse(field, value, importedField.getFieldParser().getDefaultParserOptions());
            }
        }
    }

    public String getListThumbURI(EntryField field) { return null; }


    /**
     * Gson builds this through its no-arg constructor, so keys missing from the stored JSON keep
     * the initial values below. Subclasses add type-specific keys.
     */
    public static class FieldJsonOptionBase {
        public FontOptions font;
        public String fieldDelimiter;
        public String validation;
        public int fieldColorTarget;
        public String description;
        /**
         * Packs two nibbles. The low nibble is the position (TOP 0, BOTTOM 1, MIDDLE 2) and the
         * next nibble is the mode (0 both, 0x10 edit, 0x20 view). The default 0x11 means
         * edit-only, at the bottom.
         */
        public int descriptionPos = FieldControllerBase.FIELD_DESC_POSITION_EDIT | FieldControllerBase.FIELD_DESC_POSITION_BOTTOM;
        public int directEdit;
        public boolean textDrawable;
        public String colorizeRules;
        public int colSpan = 1;

        public FieldJsonOptionBase setFieldDelimiter(String fieldDelimiter) {
            this.fieldDelimiter = fieldDelimiter;
            return this;
        }

        public FieldJsonOptionBase setValidation(String validation) {
            this.validation = validation;
            return this;
        }

        public boolean isShowDescriptionInView() {
            // A description is required. For example, 0x11 has mode 0x10 and so is hidden in view,
            // while 0x01 has mode 0 and is shown in both view and edit.
            return StringUtils.isNotEmpty(description) && ((descriptionPos & 0xF0) == 0 || (descriptionPos & 0xF0) == FIELD_DESC_POSITION_VIEW);
        }

        public boolean isShowDescriptionInEdit() {
            return StringUtils.isNotEmpty(description) && ((descriptionPos & 0xF0) == 0 || (descriptionPos & 0xF0) == FIELD_DESC_POSITION_EDIT);
        }

        /**
         * Only the low nibble is tested, so 0x12 (MIDDLE) is neither top nor bottom, and 0x20
         * counts as top because its low nibble is 0.
         */
        public boolean isShowDescriptionAtTop() { return (descriptionPos & 0xF) == FIELD_DESC_POSITION_TOP; }

        public boolean isShowDescriptionAtBottom() { return (descriptionPos & 0xF) == FIELD_DESC_POSITION_BOTTOM; }

        public int getColSpan() {
            return colSpan;
        }

        public FieldJsonOptionBase setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }
    }

    /**
     * Subclasses return their own options subclass. It needs an accessible no-arg constructor,
     * because defaults are created with newInstance.
     */
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return FieldJsonOptionBase.class;
    }

    protected FieldJsonOptionBase createDefaultFieldJsonOption()
            throws IllegalAccessException, InstantiationException {
        return getJsonOptionsClass().newInstance();
    }

    /**
     * A null or empty JSON gives a fresh default instance, and any failure, including malformed
     * JSON, is rethrown unchecked. Each call returns a new object, so changes must be written back
     * with saveJsonOptions.
     */
    public FieldJsonOptionBase getJsonOptions(FieldTemplate template) {
        try {
            return StringUtils.isEmpty(template.getOptionsJson()) ?
                    createDefaultFieldJsonOption() :
                    gson.fromJson(template.getOptionsJson(), getJsonOptionsClass());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the template's whole options JSON with the serialized object.
     */
    public void saveJsonOptions(FieldTemplate template, FieldJsonOptionBase options) {
        template.setOptionsJson(gson.toJson(options));
    }

    public final static int FIELD_DESC_POSITION_TOP = 0x0000;
    public final static int FIELD_DESC_POSITION_BOTTOM = 0x0001;
    public final static int FIELD_DESC_POSITION_MIDDLE = 0x0002;

    public final static int FIELD_DESC_POSITION_EDIT = 0x0010;
    public final static int FIELD_DESC_POSITION_VIEW = 0x0020;


    public FieldValueColorize getFieldValueColorize(FieldTemplate field) {
        return getFieldValueColorize(field, true);
    }

    /**
     * The cache is the library's shared map, and its key joins a fixed prefix with the template
     * UUID. With useCache false the rules are rebuilt from the template's own controller and not
     * stored, so any cached copy is left as it was. When the JSON yields no rules, the subclass
     * default is used.
     */
    public FieldValueColorize getFieldValueColorize(FieldTemplate field, boolean useCache) {
        ConcurrentMap<String, Object> cache = LibraryCommonCache.GET.get(field.getLibUUID()).asMap();
        FieldValueColorize result = useCache ? (FieldValueColorize) cache.get("field_value_colorize_" + field.getUuid()) : null;
        if (result == null) {
            result = FieldValueColorize.fromJson(field, field.getController().getJsonOptions(field).colorizeRules);
            if (result == null) {
                result = createDefaultFieldValueColorize();
            }
            if (useCache) {
                cache.put("field_value_colorize_" + field.getUuid(), result);
            }
        }
        return result;
    }

    public FieldValueColorize createDefaultFieldValueColorize() {
        return new FieldValueColorize();
    }

    /**
     * Derived from the field's stored string, so equal values get the same colour.
     */
    public int getFieldValueDefaultColor(EntryField field) {
        return FieldValueColorize.randomColor(field.getStringValue());
    }


    /**
     * A smaller, right-aligned label whose text comes from getStringValueAsListStatus, so
     * subclasses can shorten list text without changing card text.
     */
    public Node createListStatusView(EntryField fieldValue) {
        Label view = new Label(getStringValueAsListStatus(fieldValue));
        view.setTextAlignment(TextAlignment.RIGHT);
        view.setStyle("-fx-font-size:0.8em;");
        getFieldValueColorize(fieldValue.getTemplate()).setColor(fieldValue, view);
        return view;
    }

    /**
     * 263 by default; a title placed ABOVE adds 120, giving 383.
     */
    protected int getEditWidthDefault(EntryField field) { //width of editView
        int value = 263;
        if (getEditFieldTitlePosition(field) == FieldTitlePosition.ABOVE) {
            value += 120;
        }
        return value;
    }

    /**
     * Neither the field nor getEditWidthDefault is used here: the view gets a minimum of 100 and
     * unbounded preferred and maximum widths, so it fills the space its layout allows.
     */
    protected void setEditWidth(EntryField field, Region view) {
        view.setMinWidth(100);
        view.setPrefWidth(Integer.MAX_VALUE);
        view.setMaxWidth(Integer.MAX_VALUE);
    }

    protected String getStringValueAsListStatus(EntryField fieldValue) {
        return getStringValue(fieldValue);
    }


    public FieldContent createDefaultEmptyContent(FieldTemplate field) {
        return new FieldContent();
    }

    /**
     * The same UUID is set as both field and owner, tying default content to the field template
     * itself.
     */
    public TemplateContent createDefaultTemplateContent(String fieldTemplateUUID) {
        TemplateContent tc = new TemplateContent();
        tc.setFieldUUID(fieldTemplateUUID);
        tc.setOwnerUUID(fieldTemplateUUID);
        return tc;
    }


    public IFieldFilter getFilter() {
        return null;
    }

    public String getRawStringValue(EntryField fieldValue) {
        return getStringValue(fieldValue);
    }

    public Object getObjectValue(EntryField fieldValue) {
        return getStringValue(fieldValue);
    }

    /**
     * Reads the entry field's own string value, not this controller's getStringValue, so overrides
     * of getStringValue do not reach scripts.
     */
    public Object getJavaScriptValue(EntryField fieldValue, Scriptable scope) {
        return fieldValue.getStringValue();
    }

    public boolean isVisible(EntryField editorField) {
        return true;
    }

    public IFieldExporter getExporter() {
        return new DefaultFieldExporter();
    }

    public IFieldExporter getInnerExporter() {
        return getExporter();
    }

    /**
     * Requires the exact same runtime class, so a subclass and its parent controller do not match.
     */
    public boolean isSupportInnerExportValueFrom(FieldControllerBase fromType) {
        return fromType.getClass().equals(this.getClass());
    }

    public boolean isSupportConversionFrom(FieldControllerBase fromType) {
        return isSupportInnerExportValueFrom(fromType);
    }

    public boolean isTemplateContentCompatible(FieldControllerBase fromType) {
        return fromType.getClass().equals(this.getClass());
    }

    /**
     * Pairs the value exported with the exporter's default parser options with the original value,
     * which is null unless getConversionOriginalValue is overridden.
     */
    public Pair<String, Object> getConversionValue(EntryField fromField) {
        IFieldExporter exporter = getExporter();
        return Pair.of(exporter.format(fromField, exporter.getDefaultParserOptions()), getConversionOriginalValue(fromField));
    }

    protected Object getConversionOriginalValue(EntryField fromField) {
        return null;
    }

    public void onConversion(FieldTemplate newField, FieldTemplate originalField) { }

    public List<PropertySheet.Item> getFieldProperties(FieldTemplate fieldTemplate, ILibraryFieldsGetter controller) {
        return Collections.emptyList();
    }

    /**
     * By default the roles include title, hint and status; icon, hidden and the embedded-object
     * roles are left out.
     */
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{
                FieldUsage.NOT_USAGE,
                FieldUsage.USAGE_IN_TITLE,
                FieldUsage.USAGE_IN_HINT,
                FieldUsage.USAGE_IN_STATUS
        };
    }

    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList((IFieldDependType) new VisibleFieldDependType());
    }

    /**
     * The parent must already be in a scene attached to a window. A null is returned when that
     * window is not an edit-entry stage.
     */
    protected EntryLayoutBuilder getEditEntryLayoutBuilder(Node parent) {
        javafx.stage.Window win = parent.getScene().getWindow();
        if (win instanceof IEditEntryLayoutBuilderStage) {
            return ((IEditEntryLayoutBuilderStage) win).getEntryLayoutBuilder();
        }
        return null;
    }

    protected Class<?> getAttributesClass() {
        return null;
    }

    /**
     * Returns null when the type declares no attributes class or the stored attribute string is
     * empty.
     */
    public @Nullable
    Object getAttributes(FieldContent content) {
        return getAttributesClass() != null && !CommonUtils.isEmpty(content.getAttr()) ?
                gson.fromJson(content.getAttr(), getAttributesClass()) : null;
    }

    /**
     * A null object clears the stored attributes.
     */
    public void setAttributes(FieldContent content, Object attr) {
        content.setAttr(attr != null ? gson.toJson(attr) : null);
    }

    public boolean isCanHaveValue() {
        return true;
    }

    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new TextReportFormatter();
    }

    public IFieldGroupBuilder getGroupBuilder() {
        return null;
    }

    public void setEditFieldChangeListener(Node editView, EntryField editorField, Callback<EntryField, Void> callbackForSave) {

    }

    public boolean isCanBeUnique() {
        return true;
    }

    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary libraryBase) {
        FieldTableColumn<String> fieldTableColumn = new FieldTableColumn<>(field);
        // Each row's cell shows the plain string of the entry's field that has this template's
        // UUID.
        fieldTableColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getField(field.getUuid()).getStringValue()));
        return fieldTableColumn;
    }

    public boolean isCanBeReadonly() {
        return true;
    }

    public boolean isSupportPrefill() {
        return true;
    }

    public boolean isSupportBulkEdit() {
        return true;
    }

    public boolean isSupportAggregation(IAggrFunction<?> aggrFunction) {
        return false;
    }

    public boolean isSupportAggregationResultFormat() {
        return false;
    }

    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate field) {
        return ChartDataTable.ChartDataType.string;
    }

    public void onChangeTemplate(LocalLibrary libBase, List<FieldTemplate> allTemplates, FieldTemplate changedField) {
    }

    public boolean isSupportDescription() {
        return true;
    }

    public String getShadowType(FieldTemplate field) {
        return "TEXT";
    }

    public String getShadowTypeComment(FieldTemplate field) {
        return null;
    }

    /**
     * Binds getStringValue as a string, matching the default TEXT shadow type.
     */
    public void setShadowValue(int index, PreparedStatement statement, EntryField ef) throws SQLException {
        statement.setString(index, getStringValue(ef));
    }

    /**
     * Only String values are parsed, and with null parser options, unlike parseFromAI, which
     * passes the parser's defaults. Other values are ignored.
     */
    public void parseSQLValue(EntryField field, Object value) throws IFieldParser.FieldParseException {
        if (this instanceof IImportedField && value instanceof String) {
            ((IImportedField) this).getFieldParser().parse(field, (String) value, null);
        }
    }

    /**
     * By default only types that can hold a value copy it in view.
     */
    public boolean isDefaultViewCopyValue() {
        return isCanHaveValue();
    }

    public boolean isCanBeInExpression() {
        return true;
    }

    /**
     * Values come back in registration order, because the registry uses a LinkedHashMap.
     */
    public static Collection<FieldControllerBase> listTypes() {
        return FieldControllerRegistry.controllersMap.values();
    }

    /**
     * Returns null for a code that no controller registered.
     */
    public static FieldControllerBase getController(String constType) {
        return FieldControllerRegistry.controllersMap.get(constType);
    }
}
