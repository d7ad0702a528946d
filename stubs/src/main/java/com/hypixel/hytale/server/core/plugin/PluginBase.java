// Stand-in of the game server API: a loaded plug-in, with its life cycle and what the server gives it.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

public abstract class PluginBase {

    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected PluginBase(JavaPluginInit init) {
        this.init = init;
    }

    /** Called on every plug-in once all are loaded. */
    protected void setup() {
    }

    /** Called on every plug-in once all are set up. */
    protected void start() {
    }

    /** Called on every plug-in when the server stops. */
    protected void shutdown() {
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public PluginIdentifier getIdentifier() {
        return init.getIdentifier();
    }
}
