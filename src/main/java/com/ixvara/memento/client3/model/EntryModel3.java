/*
 * Gson-mapped record of one entry, holding a UUID, a nullable status, create and edit times, an
 * author and a list of field values looked up by number. removeNotChangedFields prunes that list
 * against another version of the entry, using FieldValueModel3.isTotalEqual.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntryModel3 implements Serializable{

    private static final long serialVersionUID = -1856910430120594211L;

    public final static int STATUS_NORMAL = 0;
    public final static int STATUS_TRASH = 1;
    public final static int STATUS_DELETED = 2;

    @SerializedName("fields")
    public List<FieldValueModel3> mFieldValues = new ArrayList<FieldValueModel3>();

    @SerializedName("uuid")
    public String mUUID;

    /**
     * Boxed, so it stays null when unset; getStatus then reports -1 rather than 0, which is
     * STATUS_NORMAL.
     */
    @SerializedName("status")
    public Integer mStatus;

    @SerializedName("ct")
    public long mCreateTime; //create time

    @SerializedName("et")
    public long mEditTime; //edit time

    @SerializedName("a")
    public String mAuthor; //author

    public EntryModel3(String uuid, long createTime, long editTime) {
        mUUID = uuid;
        mCreateTime = createTime;
        mEditTime = editTime;
    }

    public EntryModel3(String uuid, long createTime, long editTime, int status) {
        mUUID = uuid;
        mStatus = status;
        mCreateTime = createTime;
        mEditTime = editTime;
    }

    /**
     * Copies identity, times, status and author, but the new object starts with its own empty
     * field list.
     */
    public EntryModel3(EntryModel3 entryModel3) {
        this(entryModel3.getUUID(), entryModel3.mCreateTime, entryModel3.mEditTime);
        this.mStatus = entryModel3.mStatus;
        this.mAuthor = entryModel3.mAuthor;
    }

    /**
     * Linear scan that returns the first field with that number, or null when none matches.
     */
    public FieldValueModel3 getFieldByNumber(int fieldNumber) {
        for(FieldValueModel3 field : mFieldValues) {
            if (field.mNumber == fieldNumber) {
                return field;
            }
        }
        return null;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setStatus(Integer status) {
        this.mStatus = status;
    }

    public int getStatus() {
        return mStatus != null ? mStatus : -1;
    }

    /**
     * Removes, in place, each field that has an equal counterpart by number in remoteVersion, so
     * only new or changed fields remain. For example, local 1 "a", 2 "b" against remote 1 "a"
     * leaves only field 2. The iterator's remove avoids the ConcurrentModificationException that
     * removing from the list inside a for-each loop would throw.
     */
    public void removeNotChangedFields(EntryModel3 remoteVersion) {
        Iterator<FieldValueModel3> it = mFieldValues.iterator();
        while(it.hasNext()) {
            FieldValueModel3 field = it.next();
            FieldValueModel3 remoteValue = remoteVersion.getFieldByNumber(field.mNumber);
            if (remoteValue != null && field.isTotalEqual(remoteValue)) {
                it.remove();
            }
        }
    }

}
