/*
 * send stores the request and restarts the service. createTask builds the message list in the
 * order system, history, new message, and the task passes that list with the attempt number to the
 * endpoint's chat call, whose response becomes the service value.
 */
package com.ixvara.mementofx.ai;

import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiChatResponse;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Sends one chat turn: the system message, the earlier messages and the new one.
 */
public class AiRequestService extends Service<AiChatResponse> {
    private final MementoAIAssistantEndpoint endpoint;
    private final String systemMessage;
    private AIRequest request;

    public AiRequestService(MementoAIAssistantEndpoint endpoint, String systemMessage) {
        this.endpoint = endpoint;
        this.systemMessage = systemMessage;
    }

    public void send(AIRequest request) {
        this.request = request;
        restart();
    }

    @Override
    protected Task<AiChatResponse> createTask() {
        // The messages are copied here, on the FX thread, before the task runs.
        final List<AiChatMessage> messages = new ArrayList<>();
        // With a null system message the list starts straight at the history.
        if (systemMessage != null) messages.add(new AiChatMessage("system", systemMessage));
        messages.addAll(request.history());
        messages.add(request.message());
        // Read before the task is made, like the messages, so a later send can't change what this
        // task sends.
        final int attempt = request.attempt();
        return new Task<>() {
            @Override
            protected AiChatResponse call() throws Exception {
                return endpoint.chat(messages, attempt);
            }
        };
    }

    public record AIRequest(AiChatMessage message, List<AiChatMessage> history, int attempt) {}
}
