/*
 * Pairs a field template with its parsed value. Content is read from and written back to the
 * stored JSON through ModelUtils.gson, while reading values, checking emptiness and handling
 * attributes are all delegated to the template's controller. The source model keeps author and
 * time, which createModel carries into each new model along with the current remote-file list.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EntryField implements Comparable<EntryField>{

    private FieldTemplate template;
    private FieldContent content;
    /**
     * Remote files from the stored model. It is null for fields not read from the database, and
     * clearRemoteFiles can shrink it.
     */
    private List<FieldValueModel3.RemoteFileModel3> remoteFiles;
    /**
     * The model this field came from; createModel copies its author and time.
     */
    private FieldValueModel3 modelSource;

    private EntryField(){}

    /**
     * A value not read from the database (e.g. a link attribute), stored as a new field model.
     */
    public EntryField(FieldTemplate template, FieldContent content){
        this.template = template;
        this.content = content;
        this.modelSource = new FieldValueModel3(template.getNumber(), ModelUtils.gson.toJson(content));
    }

    public static EntryField create(FieldTemplate template, FieldValueModel3 model){
        EntryField field = new EntryField();
        field.template = template;
        // Content is parsed from the stored JSON string into FieldContent.
        field.content = ModelUtils.gson.fromJson(model.mContent, FieldContent.class);
        field.remoteFiles = model.getRemoteFiles();
        field.modelSource = model;
        return field;
    }

    public static EntryField createDefault(FieldTemplate template){
        EntryField field = new EntryField();
        field.template = template;
        // The controller decides what empty content looks like; no remote files are set.
        field.content = template.getController().createDefaultEmptyContent(template);
        field.modelSource = new FieldValueModel3(template.getNumber(), ModelUtils.gson.toJson(field.content));
        return field;
    }

    public FieldValueModel3 createModel(){
        // Content is serialized afresh, so changes made to content since loading are included;
        // author and time come from the source model unchanged.
        FieldValueModel3 model = new FieldValueModel3(template.getNumber(), ModelUtils.gson.toJson(content));
        model.author = modelSource.author;
        model.mTime = modelSource.mTime;
        model.mRemoteFiles = remoteFiles;

        // File-type controllers also supply local file models built from this field.
        if (template.getController() instanceof FilesFieldControllerBase){
            model.mFiles = ((FilesFieldControllerBase)template.getController()).createLocalFileModels(this);
        }

        return model;
    }

    public FieldValueModel3.RemoteFileModel3 findRemoteFile(String path){
        if (remoteFiles == null)
            return null;
        // Exact path match; null when there is no list or no match.
        return remoteFiles.stream().filter(t -> t.mPath.equals(path)).findFirst().orElse(null);
    }

    public void clearRemoteFiles(Set<String> paths){
        if (remoteFiles == null)
            return;
        // Keeps only the remote files whose path is in the given set and drops the rest, so an
        // empty set drops them all.
        remoteFiles = remoteFiles.stream().filter(rf -> paths.contains(rf.mPath)).collect(Collectors.toList());
    }

    public FieldTemplate getTemplate(){
        return template;
    }
    public FieldControllerBase getController(){
        return template.getController();
    }
    public FieldContent getContent(){
            return content;
    }
    public int getNumber(){
        return template.getNumber();
    }

    public String getStringValue(){
        return template.getController().getStringValue(this);
    }

    public Object getObjectValue(){
        return template.getController().getObjectValue(this);
    }

    public boolean isEmptyValue(){
        return template.getController().isEmptyValue(this);
    }

    @Override
    public int compareTo(EntryField o) {
        // Orders by template order.
        return this.template.compareTo(o.getTemplate());
    }

    public Object getAttribute(){
        return template.getController().getAttributes(content);
    }

    /**
     * The controller writes the attributes into this field's content, which createModel then
     * serializes.
     */
    public void setAttributes(Object attr) {
        template.getController().setAttributes(content, attr);
    }
}
