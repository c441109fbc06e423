package com.ixvara.mementofx.db.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A field's value, stored as Gson JSON in FieldValueModel3.mContent. Each field type uses the parts
 * it needs: text, integer, real number, entry references (links) and attributes JSON.
 */
public class FieldContent {
    @SerializedName("s")
    private String stringContent;
    @SerializedName("i")
    private Integer intContent;
    @SerializedName("r")
    private Double realContent;
    @SerializedName("refs")
    private List<String> refs;
    @SerializedName("attr")
    private String attr;

    public String getStringContent() {
        return stringContent;
    }

    public void setStringContent(String stringContent) {
        this.stringContent = stringContent;
    }

    public Integer getIntContent() {
        return intContent;
    }

    public void setIntContent(Integer intContent) {
        this.intContent = intContent;
    }

    public Double getRealContent() {
        return realContent;
    }

    public void setRealContent(Double realContent) {
        this.realContent = realContent;
    }

    public List<String> getRefs() {
        return refs;
    }

    /**
     * Keeps a modifiable copy, so later addRef/remove work on any list given.
     */
    public void setRefs(List<String> refs) {
        this.refs = refs != null ? new ArrayList<>(refs) : null;
    }

    public void addRef(String entryUUID) {
        if (refs == null)
            refs = new ArrayList<>();
        refs.add(entryUUID);
    }

    public void removeRef(String entryUUID) {
        if (refs != null)
            refs.remove(entryUUID);
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }
}
