/*
 * Describes one field of a library, stored as JSON through Gson with the short keys given by
 * @SerializedName. The controller is transient: it is never serialized, and it is resolved from
 * typeCode when a template is created from JSON, or set through setController. Usage gives a
 * template at most one role (title, hint, status, icon or hidden), and order drives the sorting of
 * templates and, through EntryField, of field values. Depend, aggregation, autofill and option
 * settings are kept as raw JSON strings.
 */
package com.ixvara.mementofx.db.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;

import java.util.Arrays;
import java.util.List;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

public class FieldTemplate implements Comparable<FieldTemplate>, ITitledObject {

    /**
     * These keys are the stored JSON names; renaming one stops older JSON from filling that field.
     */
    @SerializedName("u")
    private String uuid;
    @SerializedName("tt")
    private String title;
    @SerializedName("hint")
    private String hint;
    @SerializedName("type")
    private String typeCode;
    @SerializedName("usg")
    private FieldUsage usage;
    /**
     * Field number, which links stored field values to this template.
     */
    @SerializedName("num")
    private int number;
    /**
     * Sort position, used by compareTo.
     */
    @SerializedName("order")
    private int order;
    @SerializedName("lib")
    private String libUUID; //library uuid
    @SerializedName("r")
    private boolean required;
    @SerializedName("unique")
    private boolean unique;
    @SerializedName("stats")
    private String aggrJson; //aggregation json
    /**
     * Any non-empty text here makes isHaveDepend true.
     */
    @SerializedName("depend")
    private String dependJson; //depend json
    @SerializedName("disp_title")
    private boolean displayTitle;
    @SerializedName("entry_color")
    private boolean entryColor;
    @SerializedName("show_in_table")
    private boolean showInTable;
    @SerializedName("column_width")
    private int tableColumnWidth;
    @SerializedName("week_event")
    private int weekEventTime;
    @SerializedName("autofill")
    private String autofillJson; //autofill json
    @SerializedName("card_align")
    private int cardAlign;
    @SerializedName("json_options")
    private String optionsJson; //field options json

    /**
     * Template contents; getContent reads only the first one.
     */
    @SerializedName("cnt")
    private List<TemplateContent> content;

    /**
     * Not serialized, so it is null after plain Gson parsing until setController or create fills
     * it.
     */
    private transient FieldControllerBase controller;

    /**
     * Leaves every field unset, including the controller.
     */
    public FieldTemplate(){

    }

    /**
     * Sets only the UUID and title; controller, type code and content stay null.
     */
    public FieldTemplate(String uuid, String title){
        this.uuid = uuid;
        this.title = title;
    }

    public FieldTemplate(String uuid, String title, FieldControllerBase controller, String libUUID){
        this.uuid = uuid;
        this.title = title;
        this.controller = controller;
        // Type code and default content both come from the controller, so the two stay consistent.
        this.typeCode = controller.getCode();
        // Arrays.asList gives a fixed-size list: replace it through setContents rather than adding
        // to it.
        this.content = Arrays.asList(controller.createDefaultTemplateContent(uuid));
        this.usage = FieldUsage.NOT_USAGE;
        this.libUUID = libUUID;
        // New templates show their title, appear in the table at width 100, and have no usage
        // role.
        displayTitle = true;
        showInTable = true;
        tableColumnWidth = 100;
    }

    public void setController(FieldControllerBase controller) {
        this.controller = controller;
    }

    /**
     * Resolves the controller from the type code, as create does.
     */
    public void setController() {
        // Call it after setTypeCode so the controller matches the new code.
        this.controller = FieldControllerBase.getController(typeCode);
    }

    public static FieldTemplate create(Gson gson, FieldTemplateModel3 model){
        return create(gson, model.mJsonModel);
    }

    public static FieldTemplate create(Gson gson, String json){
        FieldTemplate template = gson.fromJson(json, FieldTemplate.class);
        // Resolves the transient controller, which Gson leaves null.
        template.controller =  FieldControllerBase.getController(template.typeCode);
        return template;
    }

    public String toJson(){
        // Serializes all non-transient fields with the shared ModelUtils gson.
        return ModelUtils.gson.toJson(this);
    }

    public FieldTemplateModel3 createModel(){
        // Wraps the UUID and this template's JSON in the stored model.
        return new FieldTemplateModel3(getUuid(), toJson());
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Boxed from the int field, so it is never null.
     */
    public Integer getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public void setLibUUID(String libUUID) {
        this.libUUID = libUUID;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getAggrJson() {
        return aggrJson;
    }

    public void setAggrJson(String aggrJson) {
        this.aggrJson = aggrJson;
    }

    public String getDependJson() {
        return dependJson;
    }

    public boolean isHaveDepend(){
        // Null and empty text both count as no depend.
        return !StringUtils.isEmpty(dependJson);
    }

    public void setDependJson(String dependJson) {
        this.dependJson = dependJson;
    }

    public boolean isDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(boolean displayTitle) {
        this.displayTitle = displayTitle;
    }

    public boolean isEntryColor() {
        return entryColor;
    }

    public void setEntryColor(boolean entryColor) {
        this.entryColor = entryColor;
    }

    public boolean isShowInTable() {
        return showInTable;
    }

    public void setShowInTable(boolean showInTable) {
        this.showInTable = showInTable;
    }

    public int getTableColumnWidth() {
        return tableColumnWidth;
    }

    public void setTableColumnWidth(int tableColumnWidth) {
        this.tableColumnWidth = tableColumnWidth;
    }

    public int getWeekEventTime() {
        return weekEventTime;
    }

    public void setWeekEventTime(int weekEventTime) {
        this.weekEventTime = weekEventTime;
    }

    public String getAutofillJson() {
        return autofillJson;
    }

    public void setAutofillJson(String autofillJson) {
        this.autofillJson = autofillJson;
    }

    public int getCardAlign() {
        return cardAlign;
    }

    public void setCardAlign(int cardAlign) {
        this.cardAlign = cardAlign;
    }

    public String getOptionsJson() {
        return optionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
    }

    public TemplateContent getContent(){
        // Throws if the list is null or empty.
        return content.get(0);
    }

    public List<TemplateContent> getContents() {
        return content;
    }

    public void setContents(List<TemplateContent> content) {
        this.content = content;
    }

    public FieldControllerBase getController() {
        return controller;
    }

    public FieldUsage getUsage() {
        return usage;
    }
    public void setUsage(FieldUsage usage) {
        this.usage = usage;
    }

    /**
     * Each test compares the single usage value, so a template fills at most one of these roles.
     */
    public boolean isTitle(){ return usage == FieldUsage.USAGE_IN_TITLE; }
    public boolean isHint(){ return usage == FieldUsage.USAGE_IN_HINT; }
    public boolean isStatus() { return usage == FieldUsage.USAGE_IN_STATUS; }
    public boolean isIcon() { return usage == FieldUsage.USAGE_IN_ICON; }
    public boolean isHidden() { return usage == FieldUsage.HIDDEN; }


    @Override
    public int compareTo(FieldTemplate o) {
        // Ascending by order; equal orders compare as 0.
        return order - o.getOrder();
    }

    public static class FieldTemplateStringConverter extends StringConverter<FieldTemplate> {

        @Override
        public String toString(FieldTemplate object) {
            // Shows a template by its title; a null template gives null.
            return (object != null) ? object.getTitle() : null;
        }

        @Override
        public FieldTemplate fromString(String string) {
            return null;
        }
    }

    /**
     * Shared instance; the converter holds no state.
     */
    public static final FieldTemplateStringConverter stringConverter = new FieldTemplateStringConverter();
}
