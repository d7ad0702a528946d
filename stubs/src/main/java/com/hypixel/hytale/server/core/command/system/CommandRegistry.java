// Stand-in of the game server API: the commands that plug-ins register, by name, for the whole server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandRegistry {

    private static final Map<String, AbstractPlayerCommand> COMMANDS = new ConcurrentHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) {
        COMMANDS.put(command.getName(), command);
    }

    /** The command registered under {@code name}, or null. */
    public static AbstractPlayerCommand find(String name) {
        return COMMANDS.get(name);
    }
}
