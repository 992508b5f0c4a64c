/*
 * Holds one line of NPC dialogue produced by a dialogue engine, ready to be sent to chat.
 */
package com.jaldevik.livingrpg.dialogue;

/**
 * @param message the finished line, colour codes already translated
 */
public record DialogueResponse(String message) {
}
