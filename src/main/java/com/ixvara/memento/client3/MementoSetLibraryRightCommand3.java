/*
 * Sends 'set_rights3' for one library, carrying one user's rights as a SetRightAttr whose
 * annotated fields name the JSON keys. Read, write and delete are int levels, create is a flag,
 * and per-field rights can be appended. SetRightResult lets MementoResultBase3 check the body for
 * an error first. Otherwise it maps the whole body to the resulting LibraryRightModel3.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoSetLibraryRightCommand3 extends MementoLibraryCommandBase3<MementoSetLibraryRightCommand3.SetRightResult, MementoSetLibraryRightCommand3.SetRightAttr> {
    public static class SetRightResult extends MementoResultBase3 {
        private LibraryRightModel3 mRight;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if(isHaveError()) return;

            // The whole body, not a nested key, is mapped to the right model; on an error mRight
            // stays null.
            mRight = new Gson().fromJson(body.toString(), LibraryRightModel3.class);
        }

        public LibraryRightModel3 getRight() {
            return mRight;
        }
    }

    public static class SetRightAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        public static final int RIGHT_NONE = 0;
        public static final int RIGHT_ALL = 1;
        public static final int RIGHT_AUTHOR = 2;
        @SerializedName("user") private String mUserLogin;

        @SerializedName("read") private int mRead;
        @SerializedName("write") private int mWrite;
        @SerializedName("create") private boolean mCreate;
        @SerializedName("delete") private int mDelete;
        /**
         * Starts empty so addFieldRight can append without a null check; entries build up in call
         * order and duplicates are kept.
         */
        @SerializedName("fields") private List<FieldRightModel3> mFields = new ArrayList<FieldRightModel3>();

        public SetRightAttr(String libUUID, String userLogin, int read, int write, boolean create, int delete) {
            // Both numeric base arguments are fixed at 0 for every rights attribute.
            super(libUUID, 0, 0);
            mUserLogin = userLogin;
            mRead = read;
            mWrite = write;
            mDelete = delete;
            mCreate = create;
        }

        public String getUserLogin() {
            return mUserLogin;
        }

        /**
         * Setters return this, so changes can chain, e.g. new
         * SetRightAttr(...).setCreate(true).addFieldRight(f).
         */
        public SetRightAttr setRead(int mRead) {
            this.mRead = mRead;
            return this;
        }

        public SetRightAttr setWrite(int mWrite) {
            this.mWrite = mWrite;
            return this;
        }

        public SetRightAttr setCreate(boolean mCreate) {
            this.mCreate = mCreate;
            return this;
        }

        public SetRightAttr setDelete(int mDelete) {
            this.mDelete = mDelete;
            return this;
        }

        public SetRightAttr addFieldRight(FieldRightModel3 fielRight){
            mFields.add(fielRight);
            return this;
        }

        /**
         * Sends every level as 0, which equals RIGHT_NONE, and create as false.
         */
        public static SetRightAttr createDeleteAttr(String libUUID, String userLogin) {
            return new SetRightAttr(libUUID, userLogin, 0, 0, false, 0);
        }
    }

    public MementoSetLibraryRightCommand3(String sessionId, SetRightAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "set_rights3";
    }

    @Override
    protected SetRightResult createResultInstance() {
        return new SetRightResult();
    }
}
