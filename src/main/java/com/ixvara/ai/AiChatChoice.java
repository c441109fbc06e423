/*
 * One choice of a chat reply as Gson reads it; only its message is read back.
 */
package com.ixvara.ai;

import com.google.gson.annotations.SerializedName;

public class AiChatChoice {
    private int index;
    private AiChatMessage message;
    @SerializedName("finish_reason")
    private String finishReason;

    public AiChatMessage getMessage() {
        return message;
    }
}
