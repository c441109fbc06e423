package com.ixvara.mementofx.markdown.editor;

import org.fxmisc.richtext.CodeArea;

/**
 * A code area whose preferred height follows its text, so a surrounding pane scrolls instead.
 */
public class CodeAreaResizable extends CodeArea {

    public CodeAreaResizable() {
        totalHeightEstimateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                setPrefHeight(newValue + snappedTopInset() + snappedBottomInset());
            }
        });
    }
}
