/*
 * Gson-mapped summary of one library, holding its model, owner, times, entry count, size, file
 * count, a right record, an icon and encrypted and frozen flags. groupByOwner buckets a list of
 * these by owner.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LibraryDescriptor3  implements Serializable{

    private static final long serialVersionUID = -3426405963928219739L;

    @SerializedName("model")
    public LibraryModel3 mModel;

    @SerializedName("owner")
    public String mOwner;

    @SerializedName("create_time")
    public long mCreateTime;

    @SerializedName("update_time")
    public long mUpdateTime;

    @SerializedName("entries")
    public long mEntries;

    @SerializedName("size")
    public long mSize;

    @SerializedName("files_count")
    public int mFilesCount;

    public boolean mHaveLocal;

    public boolean mHaveProfile;

    @SerializedName("right")
    public LibraryRightModel3 mRight;

    @SerializedName("custom_icon")
    public String mCustomIcon;

    @SerializedName("encrypted")
    public boolean mEncrypted;

    @SerializedName("frozen")
    public boolean mFrozen;

    /**
     * Builds a TreeMap, so owners come out sorted and each keeps its descriptors in input order.
     * For example, owners A, B, A give A with the first and third, and B with the second. Every
     * owner must be non-null, because a natural-order TreeMap rejects null keys.
     */
    public static Map<String, List<LibraryDescriptor3>> groupByOwner(List<LibraryDescriptor3> descriptors) {
        Map<String, List<LibraryDescriptor3>> result = new TreeMap<String, List<LibraryDescriptor3>>();
        for(LibraryDescriptor3 item : descriptors) {
            List<LibraryDescriptor3> ownerItems = result.get(item.mOwner);
            if (ownerItems == null) {
                ownerItems = new ArrayList<LibraryDescriptor3>();
                result.put(item.mOwner, ownerItems);
            }
            ownerItems.add(item);
        }

        return result;
    }

}
