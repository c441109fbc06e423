/*
 * Event carrying one message to show as a notification; the message is final.
 */
package com.ixvara.mementofx.events;

public class ShowNotificationEvent {
    private final String message;

    public ShowNotificationEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
