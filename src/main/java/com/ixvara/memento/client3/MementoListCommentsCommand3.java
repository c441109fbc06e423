/*
 * Fetches comments of one library with a POST whose body is ListCommentsAttr: lib, zero model and
 * data versions, and the time. ListCommentsResult reads the comments array after
 * MementoResultBase3 has checked the reply for an error.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryCommentModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the comments of a library edited after the given time.
 */
public class MementoListCommentsCommand3 extends MementoLibraryCommandBase3<MementoListCommentsCommand3.ListCommentsResult, MementoListCommentsCommand3.ListCommentsAttr> {

    public static class ListCommentsAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("time") private long mTime;

        public ListCommentsAttr(String libUUID, long time) {
            super(libUUID, 0, 0);
            mTime = time;
        }
    }

    public static class ListCommentsResult extends MementoResultBase3 {
        /**
         * Empty until a successful reply is parsed, so an error reply leaves an empty list.
         */
        private List<EntryCommentModel3> mComments = new ArrayList<EntryCommentModel3>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // Arrays.asList returns a fixed-size list backed by the array: elements can be set,
            // but add or remove throws UnsupportedOperationException. A missing comments key
            // throws JSONException.
            mComments = Arrays.asList(new Gson().fromJson(body.getJSONArray("comments").toString(), EntryCommentModel3[].class));
        }

        public List<EntryCommentModel3> getComments() {
            return mComments;
        }
    }

    public MementoListCommentsCommand3(String sessionId, ListCommentsAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "list_comments3";
    }

    @Override
    protected ListCommentsResult createResultInstance() {
        return new ListCommentsResult();
    }
}
