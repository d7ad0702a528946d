// Stand-in of the game server API: a command that a player runs in the world they are in.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand {

    private final String name;

    /** The description is for a help listing, which the stand-in has none of. */
    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** What the server does when {@code player} types this command in {@code world}. */
    public void run(PlayerRef player, World world) {
        execute(new CommandContext(player), new Store<>(), new Ref<>(), player, world);
    }
}
