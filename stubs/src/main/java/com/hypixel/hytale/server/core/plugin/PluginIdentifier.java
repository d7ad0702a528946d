// Stand-in of the game server API: a plug-in's name, from its manifest.
package com.hypixel.hytale.server.core.plugin;

public final class PluginIdentifier {

    private final String name;

    public PluginIdentifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
