/*
 * Collects the text through setMessage and wraps it in a Toast.ToastMessage; the text is null when
 * setMessage was never called.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.ui.controls.Toast;

import javafx.util.Duration;

/**
 * Builds a message for Toast; shown for 3 seconds.
 */
public class ToastMessageBuilder {
    private String message;

    public ToastMessageBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public Toast.ToastMessage build() {
        return new Toast.ToastMessage(message, Duration.seconds(3));
    }
}
