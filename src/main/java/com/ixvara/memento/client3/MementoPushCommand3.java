/*
 * Pushes library changes by POSTing PushAttr: the inherited lib and versions, an optional model
 * container and an optional list of entries. Before the command runs, callers fill a
 * LibraryModelContainer through its setters and add methods, attach it with setModel, and append
 * entries with addEntry. PushResult then reads the new model and data versions, any update errors
 * and the files list.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.memento.client3.model.LibraryOptions3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a model change or changed entries of a library.
 */
public class MementoPushCommand3 extends MementoLibraryCommandBase3<MementoPushCommand3.PushResult, MementoPushCommand3.PushAttr> {

    public static class PushAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {

        /**
         * The changed parts of a library model; the server keeps what is not sent.
         */
        public static class LibraryModelContainer {
            @SerializedName("engine") private int mEngine;
            @SerializedName("title") private String mTitle;
            @SerializedName("icon") private String mIcon;
            @SerializedName("options") private LibraryOptions3 mOptions;
            /**
             * Starts as an empty list and is never reset, so Gson always writes fields, as [] when
             * nothing was added. Unset title, icon and options are left out as nulls.
             */
            @SerializedName("fields") private List<FieldTemplateModel3> mFields = new ArrayList<FieldTemplateModel3>();

            /**
             * The engine is the only value the constructor takes, and it does not count toward
             * isEmpty.
             */
            public LibraryModelContainer(int engine) {
                mEngine = engine;
            }

            public void setLibraryTitle(String title) {
                mTitle = title;
            }

            public void setLibraryIcon(String icon) {
                mIcon = icon;
            }

            public void setOptions(LibraryOptions3 options) {
                mOptions = options;
            }

            /**
             * Returns this so calls can be chained, e.g. new
             * LibraryModelContainer(engine).addField(a).addField(b).
             */
            public LibraryModelContainer addField(FieldTemplateModel3 field) {
                mFields.add(field);
                return this;
            }

            public LibraryModelContainer addFields(List<FieldTemplateModel3> fields) {
                mFields.addAll(fields);
                return this;
            }

            public boolean isEmpty() {
                // True when nothing beyond the engine was set, as right after construction.
                return mTitle == null && mIcon == null && mOptions == null && mFields.isEmpty();
            }
        }

        /**
         * Null unless setModel was called, in which case Gson omits model from the body.
         */
        @SerializedName("model") private LibraryModelContainer mModel;
        /**
         * Stays null until the first addEntry, so a push without entries sends no entries key
         * rather than an empty array.
         */
        @SerializedName("entries") private List<EntryModel3> mEntries;

        public PushAttr(String libUUID, long modelVersion, long dataVersion) {
            super(libUUID, modelVersion, dataVersion);
        }

        public void setModel(LibraryModelContainer model) {
            mModel = model;
        }

        /**
         * Appends to any entries added before, so two calls with lists of 2 and 3 entries give 5.
         * A null list throws NullPointerException.
         */
        public void addEntry(List<EntryModel3> entries) {
            if (mEntries == null) mEntries = new ArrayList<EntryModel3>();
            mEntries.addAll(entries);
        }
    }

    public static class PushResult extends MementoResultBase3 {
        private long mModelVersion;
        private long mDataVersion;
        /**
         * Both lists default to resizable empty lists and are replaced by fixed-size Arrays.asList
         * views only when the reply contains the key.
         */
        private List<String> mUpdateErrors = new ArrayList<String>();
        private List<FieldValueModel3.LocalFileModel3> mFiles = new ArrayList<FieldValueModel3.LocalFileModel3>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;

            Gson gson = new Gson();
            // Both versions are required; a successful reply missing either one throws
            // JSONException.
            mModelVersion = body.getLong("model_version");
            mDataVersion = body.getLong("data_version");
            if (body.has("update_errors")) {
                mUpdateErrors = Arrays.asList(gson.fromJson(body.getJSONArray("update_errors").toString(), String[].class));
            }
            if (body.has("files")) {
                mFiles = Arrays.asList(gson.fromJson(body.getJSONArray("files").toString(), FieldValueModel3.LocalFileModel3[].class));
            }
        }

        public long getModelVersion() {
            return mModelVersion;
        }

        public long getDataVersion() {
            return mDataVersion;
        }

        public List<String> getUpdateErrors() {
            return mUpdateErrors;
        }

        /**
         * Pushed local files the server wants uploaded, each with its server uid.
         */
        public List<FieldValueModel3.LocalFileModel3> getFiles() {
            return mFiles;
        }
    }

    public MementoPushCommand3(String sessionId, PushAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "push3";
    }

    @Override
    protected PushResult createResultInstance() {
        return new PushResult();
    }
}
