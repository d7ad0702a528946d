// Stand-in of the game server: loads the plug-in jars in mods/, ticks one world, and reads console
// lines "op NAME", "NAME /COMMAND" and "stop".
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HytaleServer {

    /** The server's shared scheduler; its threads are daemons. */
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "HytaleServer-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private static final HytaleLogger LOG = HytaleLogger.forEnclosingClass();

    private HytaleServer() {
    }

    public static void main(String[] args) throws IOException {
        PluginManager plugins = PluginManager.get();
        plugins.loadAll(Path.of("mods"));
        plugins.setupAll();
        plugins.startAll();
        Universe.get().getWorlds().values().forEach(World::start);
        LOG.atInfo().log("Server started. Console: op NAME | NAME /COMMAND | stop");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            try {
                handle(line.trim());
            } catch (RuntimeException e) {
                LOG.atWarning().log("Console line failed: " + e);
            }
        }
        plugins.shutdownAll();
        SCHEDULED_EXECUTOR.shutdownNow();
        LOG.atInfo().log("Server stopped.");
    }

    private static void handle(String line) {
        String[] words = line.split("\\s+", 2);
        if (words.length == 2 && words[0].equals("op")) {
            PermissionsModule.get().addPermission(Universe.get().join(words[1]).getUuid(), "*");
            LOG.atInfo().log("Made " + words[1] + " an operator.");
        } else if (words.length == 2 && words[1].startsWith("/")) {
            PlayerRef player = Universe.get().join(words[0]);
            String name = words[1].substring(1).split("\\s+")[0];
            AbstractPlayerCommand command = CommandRegistry.find(name);
            if (command == null) {
                player.sendMessage(Message.raw("Unknown command: /" + name));
            } else {
                command.run(player, Universe.get().getWorlds().values().iterator().next());
            }
        } else if (!line.isEmpty()) {
            LOG.atWarning().log("Unknown console line: " + line);
        }
    }
}
