/*
 * Shows short messages one at a time in a single popup over the owner pane's window. enqueue
 * starts the chain only when nothing is showing. Each message then starts a PauseTransition whose
 * end calls showNext for the next one, and showNext hides the popup once the queue is empty.
 */
package com.ixvara.mementofx.ui.controls;

import java.util.ArrayDeque;
import java.util.Queue;

import javafx.animation.PauseTransition;
import javafx.geometry.Bounds;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * Short messages shown one after another at the bottom of a pane, each for its own time.
 */
public class Toast {
    private final Pane owner;
    private final Queue<ToastMessage> queue = new ArrayDeque<>();
    private final Popup popup = new Popup();
    private final Label label = new Label();

    public Toast(Pane owner) {
        this.owner = owner;
        label.setStyle("-fx-background-color: rgba(50,50,50,0.9); -fx-text-fill: white; -fx-padding: 8 16; -fx-background-radius: 4;");
        label.setWrapText(true);
        label.setMaxWidth(400);
        popup.getContent().add(label);
    }

    public void enqueue(ToastMessage message) {
        queue.add(message);
        // While a message is showing, new ones wait; the running pause chain reaches them.
        if (!popup.isShowing()) showNext();
    }

    private void showNext() {
        ToastMessage message = queue.poll();
        // With no scene there is no window to show in, so the popup hides and the remaining
        // messages wait for the next enqueue.
        if (message == null || owner.getScene() == null) {
            popup.hide();
            return;
        }
        label.setText(message.getText());
        Bounds bounds = owner.localToScreen(owner.getBoundsInLocal());
        popup.show(owner.getScene().getWindow());
        // Centres the label under the owner: an owner at x 100 and 600 wide with a 200-wide label
        // gives x = 100 + (600 - 200) / 2 = 300.
        popup.setX(bounds.getMinX() + (bounds.getWidth() - label.getWidth()) / 2);
        // Puts the label's bottom 20 pixels above the owner's bottom edge.
        popup.setY(bounds.getMaxY() - label.getHeight() - 20);
        PauseTransition delay = new PauseTransition(message.getDuration());
        delay.setOnFinished(event -> showNext());
        delay.play();
    }

    public static class ToastMessage {
        private final String text;
        private final Duration duration;

        public ToastMessage(String text, Duration duration) {
            this.text = text;
            this.duration = duration;
        }

        public String getText() {
            return text;
        }

        public Duration getDuration() {
            return duration;
        }
    }
}
