/*
 * Gson-mapped value of one numbered field, holding text content, an optional time and author, and
 * two attachment lists. Local files carry a path, a lowercased MD5 hash, a size and upload
 * details. Remote files carry a blob key once uploaded. Two values compare equal on number and
 * content alone. The local file list is created lazily when the first files are added.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldValueModel3 implements Serializable{

    private static final long serialVersionUID = 7221114506989005885L;

    public FieldValueModel3(int number, String content) {
        this.mNumber = number;
        this.mContent = content;
    }

    @SerializedName("n")
    public int mNumber;

    @SerializedName("c")
    public String mContent;

    @SerializedName("t")
    public Long mTime;

    @SerializedName("a")
    public String author;

    @SerializedName("f")
    public List<LocalFileModel3> mFiles;

    @SerializedName("rf")
    public List<RemoteFileModel3> mRemoteFiles;

    /**
     * Ignores time, author and both file lists, so two values that differ only in attachments
     * count as equal.
     */
    public boolean isTotalEqual(FieldValueModel3 fieldValue) {
        return mNumber == fieldValue.mNumber && mContent.equals(fieldValue.mContent);
    }

    /**
     * Creates the list on first use, because mFiles stays null until a file is added or the JSON
     * supplies one.
     */
    public void addFile(LocalFileModel3 file) {
        if (mFiles == null) {
            mFiles = new ArrayList<FieldValueModel3.LocalFileModel3>();
        }
        mFiles.add(file);
    }

    /**
     * Uses the same lazy creation as addFile, then appends every item of files in order.
     */
    public void addFiles(List<LocalFileModel3> files) {
        if (mFiles == null) {
            mFiles = new ArrayList<FieldValueModel3.LocalFileModel3>();
        }
        mFiles.addAll(files);
    }

    public Integer getNumber() {
        return mNumber;
    }

    public List<RemoteFileModel3> getRemoteFiles() {
        return mRemoteFiles;
    }

    public static class LocalFileModel3 implements Serializable {

        private static final long serialVersionUID = 1159002470286701887L;

        public LocalFileModel3() {}

        public LocalFileModel3(String path) {
            mPath = path;
        }

        @SerializedName("path")
        public String mPath;

        @SerializedName("hash")
        public String mMd5Hash;

        @SerializedName("size")
        public long mSize;

        @SerializedName("upload")
        public String mUploadURL;

        @SerializedName("item")
        public String mItemUUID;

        @SerializedName("n")
        public Integer mFieldNumber;

        @SerializedName("e")
        public String mError;

        @SerializedName("uid")
        public Long mUID;

        /**
         * Lowercases the hash so differently cased spellings of one digest store the same value;
         * md5 must not be null.
         */
        public void prepare(String md5, long size) {
            mMd5Hash = md5.toLowerCase();
            mSize = size;
        }
    }

    public static class RemoteFileModel3 implements Serializable {
        @SerializedName("uid")
        public long mUID;

        @SerializedName("path")
        public String mPath;

        @SerializedName("hash")
        public String mHash;

        @SerializedName("blob")
        public String mBlobKey;

        @SerializedName("url")
        public String mServingURL;

        @SerializedName("size")
        public long mSize;

        /**
         * A file counts as uploaded only once it has a non-empty blob key; path, hash and URL play
         * no part.
         */
        public boolean isUploaded() {
            return mBlobKey != null && mBlobKey.length() > 0;
        }
    }

}
