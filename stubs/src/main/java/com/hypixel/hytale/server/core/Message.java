// Stand-in of the game server API: a chat message, plain text only.
package com.hypixel.hytale.server.core;

public final class Message {

    private final String rawText;

    private Message(String rawText) {
        this.rawText = rawText;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public String getRawText() {
        return rawText;
    }
}
