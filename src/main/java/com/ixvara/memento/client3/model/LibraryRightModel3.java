/*
 * Gson-mapped access right for a user login or a group, holding int read, write and delete levels,
 * create and management flags, and per-field rights. The login constant marks a right for all
 * registered users, and createDefaultPublic builds one with read level 1 and nothing else. Rights
 * are compared by levels, flags and field lists, and are classified as all-deny or read-only from
 * the same values.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LibraryRightModel3 implements Serializable{

    private static final long serialVersionUID = 4878923163524158253L;

    public final static String ALL_REGISTER_USERS = "_all_memento_users_";

    @SerializedName("user")
    public String mUserLogin;

    @SerializedName("email")
    public String mUserEmail;

    @SerializedName("r")
    public int mRead;

    @SerializedName("w")
    public int mWrite;

    @SerializedName("c")
    public boolean mCreate;

    @SerializedName("d")
    public int mDelete;

    @SerializedName("m")
    public boolean mManagement;

    @SerializedName("fields")
    public List<FieldRightModel3> mFields = new ArrayList<FieldRightModel3>();

    @SerializedName("group")
    public UserGroupModel3 group;

    public int getRead() {
        return mRead;
    }

    public int getWrite() {
        return mWrite;
    }

    public boolean isCreate() {
        return mCreate;
    }

    public int getDelete() {
        return mDelete;
    }

    /**
     * Checks only the three levels and create; management and field rights are ignored.
     */
    public boolean isAllDeny() {
        return mRead == 0 &&
                mWrite == 0 &&
                mDelete == 0 && !mCreate;
    }

    public boolean isEqualRight(LibraryRightModel3 right) {
        return right != null &&
            mWrite == right.mWrite &&
            mRead == right.mRead &&
            mCreate == right.mCreate &&
            mDelete == right.mDelete &&
            right.mManagement == mManagement &&
            isEqualFieldRight(right);

    }

    /**
     * A null or empty list on both sides counts as equal, so null against an empty list is equal,
     * but null against a non-empty list is not. Otherwise List.equals decides, so order matters
     * and the result depends on FieldRightModel3's equals.
     */
    private boolean isEqualFieldRight(LibraryRightModel3 right) {
        if (CommonUtils.isEmpty(mFields) && CommonUtils.isEmpty(right.mFields)) {
            return true;
        }
        else if (mFields != null && right.mFields != null) {
            return mFields.equals(right.mFields);
        } else {
            return false;
        }
    }

    public boolean isPublicRight() {
        return ALL_REGISTER_USERS.equals(mUserLogin);
    }

    /**
     * Read level 1 or 2 with no write, delete or create counts as read-only; read 0 or any other
     * level does not, and management is ignored.
     */
    public boolean isReadOnly() {
        return ((mRead == 1 || mRead == 2) &&
                mWrite == 0 &&
                mDelete == 0 && !mCreate);
    }

    public boolean isManagement() {
        return mManagement;
    }

    public static LibraryRightModel3 createDefaultPublic() {
        LibraryRightModel3 result = new LibraryRightModel3();
        result.mUserLogin = ALL_REGISTER_USERS;
        result.mRead = 1;
        return result;
    }

    public List<FieldRightModel3> getFields() {
        return mFields;
    }

    /**
     * Returns the first matching field right, or null when the list is null, empty or has no
     * match.
     */
    public FieldRightModel3 findFieldByNumber(int fieldNumber) {
        if (mFields == null || mFields.isEmpty()) {
            return null;
        }

        for(FieldRightModel3 right : mFields) {
            if (right.mNumber == fieldNumber) {
                return right;
            }
        }

        return null;
    }

    public UserGroupModel3 getGroup() {
        return group;
    }

    public boolean isRightForGroup() {
        return group != null;
    }
}
