/*
 * Gson-mapped record of one comment, holding its id, create and edit times, the id of the entry it
 * belongs to, an author and a message.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EntryCommentModel3 implements Serializable {
    @SerializedName("id")
    public long id;

    @SerializedName("ct")
    public long createTime; //create time

    @SerializedName("et")
    public long editTime; //edit time

    @SerializedName("entry")
    public String entryId;

    @SerializedName("a")
    public String author; //author

    @SerializedName("m")
    public String message; //message
}
