/*
 * Carries what the player wants into a dialogue engine. The shorter constructors fill the omitted
 * fields with empty strings.
 */
package com.jaldevik.livingrpg.dialogue;

/**
 * Extra context passed to a dialogue engine when generating a response.
 *
 * @param intent        short label describing what the player wants
 * @param playerMessage optional raw message typed by the player (for free-chat)
 * @param memoryContext memory text for the conversation. Empty if none.
 */
public record DialogueContext(String intent, String playerMessage, String memoryContext) {
    /**
     * Here playerMessage is empty, so BasicDialogueEngine answers such a context with a greeting
     * even for the chat intent.
     */
    public DialogueContext(String intent) {
        this(intent, "", "");
    }

    public DialogueContext(String intent, String playerMessage) {
        this(intent, playerMessage, "");
    }
}
