package com.ixvara.mementofx.db.models;

import com.google.gson.annotations.SerializedName;

/**
 * A field template's own content (default value, choice items, options), kept in the template's
 * "cnt" list; it belongs to the field fieldUUID and the owner ownerUUID.
 */
public class TemplateContent extends FieldContent {
    @SerializedName("fu")
    private String fieldUUID;
    @SerializedName("ou")
    private String ownerUUID;

    public String getFieldUUID() {
        return fieldUUID;
    }

    public void setFieldUUID(String fieldUUID) {
        this.fieldUUID = fieldUUID;
    }

    public String getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(String ownerUUID) {
        this.ownerUUID = ownerUUID;
    }
}
