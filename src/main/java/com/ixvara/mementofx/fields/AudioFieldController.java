package com.ixvara.mementofx.fields;

import com.ixvara.resources.CommonStrings;

import javafx.stage.FileChooser;

/**
 * Audio recordings: files like the file field, picked among audio files and played by the
 * system player.
 */
public class AudioFieldController extends FileFieldController {
    @Override
    public String getTitle() {
        return "field.type.audio";
    }

    @Override
    public String getCode() {
        return "ft_audio";
    }

    @Override
    protected void customizeFileChooser(FileChooser fileChooser) {
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(CommonStrings.getString("field.type.audio"),
                "*.mp3", "*.m4a", "*.aac", "*.wav", "*.ogg", "*.3gp", "*.amr", "*.flac"));
    }
}
