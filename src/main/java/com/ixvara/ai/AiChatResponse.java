package com.ixvara.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a chat request: the choices the model gave, the first one being the answer.
 */
public class AiChatResponse {
    private List<AiChatChoice> choices = new ArrayList<>();

    public List<AiChatChoice> getChoices() {
        return choices != null ? choices : new ArrayList<>();
    }

    /**
     * The message of the last choice; a message without content when there is none.
     */
    public AiChatMessage getLastChatMessage() {
        List<AiChatChoice> list = getChoices();
        AiChatMessage message = list.isEmpty() ? null : list.get(list.size() - 1).getMessage();
        return message != null ? message : new AiChatMessage("assistant", null);
    }
}
