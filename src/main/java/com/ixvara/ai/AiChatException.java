package com.ixvara.ai;

/**
 * An answer that could not be used, with the message the model gave.
 */
public class AiChatException extends Exception {
    private final AiChatMessage aiMessage;

    public AiChatException(String message, Throwable cause, AiChatMessage aiMessage) {
        super(message, cause);
        this.aiMessage = aiMessage;
    }

    public AiChatMessage getAiMessage() {
        return aiMessage;
    }
}
