/*
 * Implements the "pull3" library command: the attr carries a library UUID, model and data versions
 * and an optional cursor, and the result turns a response body into entries, rights, a next cursor
 * and version counters. The result reads its own fields only after the base class's setBody
 * reports no error. addEntries can join entries from several bodies into one result, and createMap
 * then indexes them by UUID.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoPullEntriesCommand3 extends MementoLibraryCommandBase3<MementoPullEntriesCommand3.PullEntriesResult, MementoPullEntriesCommand3.PullEntriesAttr> {

    public static class PullEntriesAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        /**
         * Stays null with the three-argument constructor.
         */
        @SerializedName("cursor") private String mCursor;

        public PullEntriesAttr(String libUUID, long modelVersion, long dataVersion, String cursor) {
            super(libUUID, modelVersion, dataVersion);
            mCursor = cursor;
        }

        /**
         * Without a cursor, mCursor stays null.
         */
        public PullEntriesAttr(String libUUID, long modelVersion, long dataVersion) {
            super(libUUID, modelVersion, dataVersion);
        }
    }

    public static class PullEntriesResult extends MementoResultBase3 {
        private long mDataVersion;
        private List<EntryModel3> mEntries = new ArrayList<EntryModel3>();
        private LibraryRightModel3 mRight;
        private String mNextCursor;
        private long mLastCommentTime;
        private long mTeamVersion;
        private long mWorkplaceVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // On error every field keeps its initial value: an empty ArrayList of entries, null
            // right and cursor, and zero versions.
            if(isHaveError()) return;

            // data_version and entries are required. right stays null when absent, next becomes
            // null, and last_comment_time becomes 0.
            mDataVersion = body.getLong("data_version");
            // Arrays.asList wraps the parsed array in a fixed-size list, which is why addEntries
            // copies it before appending; an empty JSON array gives an empty list.
            mEntries = Arrays.asList(new Gson().fromJson(body.getJSONArray("entries").toString(), EntryModel3[].class));
            if(body.has("right")) {
                mRight = new Gson().fromJson(body.getJSONObject("right").toString(), LibraryRightModel3.class);
            }
            // optString with a null fallback returns null when "next" is absent.
            mNextCursor = body.optString("next", null);
            mLastCommentTime = body.optLong("last_comment_time", 0);
            // Missing team and workplace versions also read as 0.
            mTeamVersion = body.optLong("team_version", 0);
            mWorkplaceVersion = body.optLong("workplace_version", 0);
        }

        public long getDataVersion() {
            return mDataVersion;
        }

        public List<EntryModel3> getEntries() {
            return mEntries;
        }

        /**
         * The parsed list is fixed-size, so it is copied into an ArrayList on the first append;
         * later appends add in place.
         */
        public void addEntries(List<EntryModel3> entries){
            // Before setBody, or after an error, mEntries is still the initial ArrayList, so it
            // grows in place. After setBody with 3 entries, adding 2 builds a new ArrayList of 5.
            if(mEntries instanceof ArrayList){
                ((ArrayList<EntryModel3>)mEntries).addAll(entries);
            }else{
                ArrayList<EntryModel3> list = new ArrayList<EntryModel3>(mEntries);
                list.addAll(entries);
                mEntries = list;
            }
        }

        public LibraryRightModel3 getRight() {
            return mRight;
        }

        /**
         * Replaces any right parsed from the body; null is accepted.
         */
        public void setRight(LibraryRightModel3 right) {
            mRight = right;
        }

        public String getNextCursor() {
            return mNextCursor;
        }

        /**
         * Entries are keyed by UUID. With duplicate UUIDs the later entry wins.
         */
        public Map<String, EntryModel3> createMap(){
            Map<String, EntryModel3> map = new HashMap<String, EntryModel3>();
            for(EntryModel3 e : mEntries) {
                // HashMap accepts a null key, so an entry without a UUID is stored under null.
                map.put(e.mUUID, e);
            }
            return map;
        }

        public long getLastCommentTime() {
            return mLastCommentTime;
        }

        public long getTeamVersion() {
            return mTeamVersion;
        }

        public long getWorkplaceVersion() {
            return mWorkplaceVersion;
        }
    }

    public MementoPullEntriesCommand3(String sessionId, PullEntriesAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "pull3";
    }

    @Override
    protected PullEntriesResult createResultInstance() {
        // Returns a new result each call, so no state is shared between runs.
        return new PullEntriesResult();
    }

    @Override
    protected int getReadTimeout() {
        // 60000 ms, one minute.
        return 60000;
    }
}
