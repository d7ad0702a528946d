/*
 * Runs the profiler plug-in against the stub server. setUp builds the plug-in's data folder,
 * writes config.json if one is given, then constructs the plug-in and calls setup and then start;
 * after each test the plug-in is shut down. Player keeps every message it is sent so a test can
 * read the command's answer, and its glprof runs the registered "glprof" command in the "default"
 * world. The tests cover how the saved config is normalized or reset, the answers to a player
 * without permission and to a disabled profiler, and a full capture whose HTML report embeds its
 * data as JSON.
 */
package de.fenmenex.profiler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class FenmenexProfilerTest {

    @TempDir
    Path mods;

    private FenmenexProfiler plugin;

    /** A player whose messages are kept instead of printed. */
    static final class Player extends PlayerRef {
        /**
         * A CopyOnWriteArrayList lets the polling loop stream over the messages while the report's
         * message arrives later from another thread.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        Player(boolean operator) {
            super(UUID.randomUUID(), "tester");
            // Each player gets a fresh random UUID, so the "*" grant in the shared
            // PermissionsModule never carries over to a player made in another test.
            if (operator) PermissionsModule.get().addPermission(getUuid(), "*");
        }

        @Override
        public void sendMessage(Message message) {
            heard.add(message.getRawText());
        }

        String glprof() {
            // find gives null unless the plug-in registered "glprof" during setup or start. The
            // value returned is the newest message, the command's immediate answer.
            CommandRegistry.find("glprof").run(this, Universe.get().getWorlds().get("default"));
            return heard.get(heard.size() - 1);
        }
    }

    /** Loads the plug-in as the server does, with {@code config} (if not null) already in its folder. */
    private Path setUp(String config) throws Exception {
        // The Group_Name folder matches what PluginManager.loadAll gives a loaded jar, and the
        // report path checked later names this folder.
        Path data = mods.resolve("Fenmenex_FenmenexProfiler");
        Files.createDirectories(data);
        if (config != null) Files.writeString(data.resolve("config.json"), config);
        plugin = new FenmenexProfiler(new JavaPluginInit(new PluginIdentifier("FenmenexProfiler"), data));
        plugin.setup();
        plugin.start();
        return data;
    }

    @AfterEach
    void stop() {
        // plugin is still null when setUp threw before constructing it.
        if (plugin != null) plugin.shutdown();
    }

    private static JsonObject savedConfig(Path data) throws Exception {
        return JsonParser.parseString(Files.readString(data.resolve("config.json"))).getAsJsonObject();
    }

    @Test
    void configIsNormalizedAndWrittenBackWithEveryField() throws Exception {
        // Per the assertions below, the given 2 and 1 are not kept but 500 is, and fields missing
        // from the input are written back too, seven in all.
        JsonObject saved = savedConfig(setUp("{\"reportSeconds\": 2, \"sampleIntervalMs\": 1, \"windowMs\": 500}"));
        assertEquals(30, saved.get("reportSeconds").getAsInt());
        assertEquals(100, saved.get("sampleIntervalMs").getAsInt());
        assertEquals(500, saved.get("windowMs").getAsInt());
        assertEquals(7, saved.size());
    }

    @Test
    void brokenConfigComesBackAsDefaults() throws Exception {
        // The JSON breaks off after "windowMs":, so the whole file is replaced by defaults: even
        // enabled, given as false, comes back true.
        JsonObject saved = savedConfig(setUp("{\"enabled\": false, \"windowMs\": "));
        assertTrue(saved.get("enabled").getAsBoolean());
        assertEquals(1000, saved.get("windowMs").getAsInt());
    }

    @Test
    void playerWithoutPermissionIsRefused() throws Exception {
        setUp(null);
        assertEquals("You do not have permission to use this command!", new Player(false).glprof());
    }

    @Test
    void disabledProfilerSaysSo() throws Exception {
        setUp("{\"enabled\": false}");
        assertEquals("FenmenexProfiler is disabled.", new Player(true).glprof());
    }

    @Test
    void glprofWritesTheReportAndRefusesAnOverlappingCapture() throws Exception {
        Path data = setUp("{\"reportSeconds\": 5}");
        Player player = new Player(true);
        assertTrue(player.glprof().startsWith("FenmenexProfiler: capturing a 5s report"));
        // The first capture is still running, so a second glprof is refused.
        assertEquals("A report is already being captured \u2014 please wait.", player.glprof());

        // The 5 s capture reports later from another thread. heard is polled for up to 20 s until
        // a line starting "Report " arrives, so a report that never comes fails at orElseThrow
        // instead of blocking the test.
        long deadline = System.currentTimeMillis() + 20_000;
        while (player.heard.stream().noneMatch(line -> line.startsWith("Report ")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        String ready = player.heard.stream().filter(line -> line.startsWith("Report ")).findFirst().orElseThrow();
        // The path is relative, under mods/, and the file name is eight digits, an underscore and
        // six digits.
        assertTrue(ready.matches("Report ready: mods/Fenmenex_FenmenexProfiler/report-\\d{8}_\\d{6}\\.html"), ready);

        // The file name after the last '/' is looked up in the plug-in's data folder.
        String html = Files.readString(data.resolve(ready.substring(ready.lastIndexOf('/') + 1)));
        assertTrue(html.contains("<h2>Flame graph</h2>"));
        // The report JSON sits between "window.__REPORT__=" and the next ";</script>", and is cut
        // out and parsed from there.
        int start = html.indexOf("window.__REPORT__=") + "window.__REPORT__=".length();
        JsonObject report = JsonParser.parseString(html.substring(start, html.indexOf(";</script>", start))).getAsJsonObject();
        assertEquals(5, report.getAsJsonObject("report").get("durationSeconds").getAsInt());
        // The sampler and the aggregator ran on the server's scheduler during the capture.
        assertTrue(report.getAsJsonObject("metrics").get("totalSamples").getAsLong() > 0);
        assertTrue(report.getAsJsonObject("flame").getAsJsonObject("tree").get("h").getAsLong() > 0);
    }
}
