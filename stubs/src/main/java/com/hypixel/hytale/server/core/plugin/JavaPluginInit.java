// Stand-in of the game server API: what the server hands a plug-in's constructor.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public final class JavaPluginInit {

    private final PluginIdentifier identifier;
    private final Path dataDirectory;

    public JavaPluginInit(PluginIdentifier identifier, Path dataDirectory) {
        this.identifier = identifier;
        this.dataDirectory = dataDirectory;
    }

    public PluginIdentifier getIdentifier() {
        return identifier;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
