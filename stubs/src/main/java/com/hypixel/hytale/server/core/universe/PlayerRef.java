// Stand-in of the game server API: a joined player; what is sent to them prints as "[NAME] text".
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public class PlayerRef {

    private final UUID uuid;
    private final String username;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void sendMessage(Message message) {
        System.out.println("[" + username + "] " + message.getRawText());
    }
}
