/*
 * Holds one queued field file transfer as an immutable value. The first constructor always builds
 * an upload in the QUEUE state, and a state change is made by building a new item with the copy
 * constructor rather than by changing this one.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.FieldValueModel3;

import java.io.File;
import java.io.Serializable;

/**
 * A queued transfer of one field file between this computer and the cloud.
 */
public class CloudFileTaskItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum TaskState { QUEUE, RUNNING, ERROR }

    public enum TaskType { UPLOAD, DOWNLOAD }

    private final String libUUID;
    private final FieldValueModel3.LocalFileModel3 localFileModel;
    private final File file;
    private final TaskType type;
    private final TaskState state;

    /**
     * A new upload waiting in the queue.
     */
    public CloudFileTaskItem(String libUUID, FieldValueModel3.LocalFileModel3 localFileModel, File file) {
        this.libUUID = libUUID;
        this.localFileModel = localFileModel;
        this.file = file;
        // This constructor fixes the type to UPLOAD; the copy constructor keeps whatever type the
        // source item has.
        this.type = TaskType.UPLOAD;
        this.state = TaskState.QUEUE;
    }

    /**
     * Copies every field of item except the state, so moving a task from QUEUE to RUNNING or ERROR
     * gives a new object with the same library, file and type.
     */
    public CloudFileTaskItem(CloudFileTaskItem item, TaskState state) {
        this.libUUID = item.libUUID;
        this.localFileModel = item.localFileModel;
        this.file = item.file;
        this.type = item.type;
        this.state = state;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public FieldValueModel3.LocalFileModel3 getLocalFileModel() {
        return localFileModel;
    }

    public File getFile() {
        return file;
    }

    public TaskType getType() {
        return type;
    }

    public TaskState getState() {
        return state;
    }
}
