package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A field template as the cloud keeps it: its UUID and its JSON. A deleted template stays with
 * mDeleted set.
 */
public class FieldTemplateModel3 implements Serializable {

    @SerializedName("uuid")
    public String mTemplateUUID;

    @SerializedName("json")
    public String mJsonModel;

    @SerializedName("deleted")
    public Boolean mDeleted;

    public FieldTemplateModel3(String uuid, String json) {
        mTemplateUUID = uuid;
        mJsonModel = json;
    }
}
