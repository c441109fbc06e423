/*
 * chat builds an AiChatCommand with the session id from MementoAPI.GET and runs it through that
 * same object. The command writes a ChatRequest record as its POST body with the shared static
 * Gson, and the reply is read into an AiChatResult, whose setBody fills the response field with
 * the same Gson.
 */
package com.ixvara.mementofx.ai;

import com.google.gson.Gson;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiChatResponse;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.mementofx.client.MementoAPI;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AI assistant of the cloud server: command "ai_chat3", POST {messages: [{role, content}],
 * attempt} with the session; the answer is {choices: [{message: {role, content}}]}.
 */
public class MementoAIAssistantEndpoint {
    private static final Gson gson = new Gson();

    public AiChatResponse chat(List<AiChatMessage> messages, int attempt) throws IOException, MementoAPI.MementoRequestException {
        // When the reply body carries an error, setBody leaves response null, so this returns null
        // if execute hands back such a result.
        return MementoAPI.GET.execute(new AiChatCommand(MementoAPI.GET.getSessionId(), messages, attempt)).response;
    }

    static class AiChatCommand extends MementoCommandWithAuthorizeBase<AiChatResult> {
        private final ChatRequest request;

        AiChatCommand(String sessionId, List<AiChatMessage> messages, int attempt) {
            super(sessionId);
            request = new ChatRequest(messages, attempt);
        }

        @Override
        protected AiChatResult createResultInstance() {
            return new AiChatResult();
        }

        @Override
        public String getCommandName() {
            return "ai_chat3";
        }

        @Override
        public Map<String, String> getCommandParams() {
            // No query parameters; the messages and attempt travel in the body.
            return Collections.emptyMap();
        }

        @Override
        public String getRequestMethod() {
            return "POST";
        }

        @Override
        protected boolean isHaveRequestBody() {
            return true;
        }

        @Override
        protected String getRequestBody() {
            return gson.toJson(request);
        }

        @Override
        protected int getReadTimeout() {
            // 120000 ms, which is two minutes, for reading the reply.
            return 120000;
        }
    }

    /**
     * The component names messages and attempt become the keys of the JSON body.
     */
    private record ChatRequest(List<AiChatMessage> messages, int attempt) {}

    public static class AiChatResult extends MementoResultBase3 {
        AiChatResponse response;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // The error check comes first, so an error body is never read as a chat response.
            if (isHaveError()) return;
            response = gson.fromJson(body.toString(), AiChatResponse.class);
        }
    }
}
