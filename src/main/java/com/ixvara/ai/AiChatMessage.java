package com.ixvara.ai;

/**
 * One message of a chat: role "system", "user" or "assistant", and its text.
 */
public class AiChatMessage {
    private String role;
    private String content;

    public AiChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
