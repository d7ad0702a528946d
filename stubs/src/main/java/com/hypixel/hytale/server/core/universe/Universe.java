// Stand-in of the game server API: one world, and the players who have joined.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Universe {

    private static final Universe INSTANCE = new Universe();

    private final Map<String, World> worlds = Map.of("default", new World("default", 20));
    private final Map<String, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    /** Worlds by name. */
    public Map<String, World> getWorlds() {
        return worlds;
    }

    public List<PlayerRef> getPlayers() {
        return new ArrayList<>(players.values());
    }

    /** The player called {@code name}, who joins with a new UUID the first time. */
    public PlayerRef join(String name) {
        return players.computeIfAbsent(name, ignored -> new PlayerRef(UUID.randomUUID(), name));
    }
}
