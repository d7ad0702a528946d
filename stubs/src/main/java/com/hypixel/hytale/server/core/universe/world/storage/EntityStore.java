// Stand-in of the game server API: the entity store type, a type only here.
package com.hypixel.hytale.server.core.universe.world.storage;

public final class EntityStore {
}
