/*
 * Pairs the add_comment3 command name with its attribute and result types and passes the session
 * and attribute to MementoLibraryCommandBase3. The attribute's constructor decides the mode: an
 * entry UUID for a new comment or a comment id for an edit, with the other key left null.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a comment to an entry, or with a comment id, changes that comment's text.
 */
public class MementoAddCommentCommand3 extends MementoLibraryCommandBase3<MementoAddCommentCommand3.AddCommentResult, MementoAddCommentCommand3.AddCommentAttr> {

    public static class AddCommentAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("entry") private String mEntryUUID;
        @SerializedName("id") private Long mCommentId;
        @SerializedName("message") private String mMessage;

        public AddCommentAttr(String libUUID, String entryUUID, String message) {
            super(libUUID, 0, 0);
            mEntryUUID = entryUUID;
            mMessage = message;
        }

        /**
         * A literal null as the second argument does not compile, since it fits both this
         * constructor and the String one; a cast picks one.
         */
        public AddCommentAttr(String libUUID, Long commentId, String message) {
            super(libUUID, 0, 0);
            mCommentId = commentId;
            mMessage = message;
        }
    }

    public static class AddCommentResult extends MementoResultBase3 {
        private long mCommentId;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // The comment id stays 0 when isHaveError is true; otherwise a body without "id"
            // throws JSONException.
            if (isHaveError()) return;
            mCommentId = body.getLong("id");
        }

        public long getCommentId() {
            return mCommentId;
        }
    }

    public MementoAddCommentCommand3(String sessionId, AddCommentAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "add_comment3";
    }

    @Override
    protected AddCommentResult createResultInstance() {
        return new AddCommentResult();
    }
}
