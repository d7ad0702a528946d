/*
 * Runs a sampling profiler inside the server and turns its data into a downloadable HTML report on
 * demand. setup loads the JSON config from the data directory, normalizes it, writes it back and
 * registers /glprof; start, which reads that config, schedules two fixed-delay tasks on the shared
 * server executor that call the sampler's sample and aggregate methods. /glprof checks permission
 * and that sampling is running, then startReport claims the capturing flag, resets the flame data
 * and schedules a one-shot job after reportSeconds. That job embeds the sampler's metrics and
 * flame JSON into the bundled dashboard.html, writes it through a temp file and releases the flag
 * in a finally block.
 */
package de.fenmenex.profiler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * FenmenexProfiler — a sampling CPU profiler that reports the cost of each plugin.
 *
 * <p>A sampler task takes stack samples at {@code sampleIntervalMs}, and an aggregator task
 * folds them into windows of {@code windowMs}.
 *
 * <p><b>How to use:</b> run {@code /glprof} in game. It captures a report of
 * {@code reportSeconds} (default 30) and writes it as an HTML file in the plugin folder;
 * run the command again whenever you want another report.
 */
public class FenmenexProfiler extends JavaPlugin {

    /**
     * Pretty-printed so the saved config.json stays readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Compact output for the JSON embedded in the report page, where size matters more than
     * layout.
     */
    private static final Gson GSON_DATA = new Gson();
    /**
     * Static and assigned in setup, so code that can run before then checks it for null before
     * logging.
     */
    private static HytaleLogger LOG;

    private Config config;
    private Sampler sampler;
    /**
     * Kept only so shutdown can cancel the repeating tasks; both stay null when the config
     * disables profiling.
     */
    private ScheduledFuture<?> samplerTask;
    private ScheduledFuture<?> aggregatorTask;

    /** Guards against overlapping captures (a second /glprof before the first is done). */
    private final AtomicBoolean capturing = new AtomicBoolean(false);

    public FenmenexProfiler(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        LOG = HytaleLogger.forEnclosingClass();
        config = loadConfig();
        getCommandRegistry().registerCommand(new GlprofCommand(this));
    }

    @Override
    protected void start() {
        if (!config.enabled) {
            LOG.atInfo().log("FenmenexProfiler disabled via config; not starting.");
            return;
        }
        sampler = new Sampler(config.sampleIntervalMs, config.windowMs,
                config.historySeconds, config.flameMaxNodes, config.flameMaxDepth);
        // The first sample waits one second; fixed delay means a slow sample pushes the next one
        // back instead of overlapping it.
        samplerTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(sampler::sample,
                1000L, config.sampleIntervalMs, TimeUnit.MILLISECONDS);
        // Aggregation first runs one full window after start, then every windowMs, independently
        // of the sampler's timing.
        aggregatorTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(sampler::aggregate,
                config.windowMs, config.windowMs, TimeUnit.MILLISECONDS);
        // Rounded rate, e.g. the default 100 ms interval logs 10 Hz and 30 ms logs 33 Hz.
        LOG.atInfo().log("FenmenexProfiler active (sampler "
                + Math.round(1000.0 / config.sampleIntervalMs) + " Hz). Use /glprof for a report.");
    }

    @Override
    protected void shutdown() {
        // Passing false lets a sample or aggregation already in progress finish instead of
        // interrupting it.
        if (samplerTask != null) samplerTask.cancel(false);
        if (aggregatorTask != null) aggregatorTask.cancel(false);
    }

    Sampler sampler() { return sampler; }
    Config config() { return config; }

    /**
     * Defaults here double as fallbacks: Gson builds the object through the no-argument
     * constructor, so keys missing from config.json keep these values.
     */
    static final class Config {
        boolean enabled = true;
        int sampleIntervalMs = 100;
        int windowMs = 1000;
        int historySeconds = 120;
        int flameMaxNodes = 20000;
        /** Stack depth limit handed to the sampler for the flame graph. */
        int flameMaxDepth = 80;
        /** Total length of each /glprof capture, in seconds. */
        int reportSeconds = 30;

        /**
         * Out-of-range values are reset to the default, not clamped to the bound, e.g.
         * sampleIntervalMs 3 becomes 100 and reportSeconds 700 becomes 30.
         */
        void normalize() {
            if (sampleIntervalMs < 5) sampleIntervalMs = 100;
            if (windowMs < 250) windowMs = 1000;
            if (historySeconds < 10) historySeconds = 120;
            if (flameMaxNodes < 64) flameMaxNodes = 20000;
            if (flameMaxDepth < 8) flameMaxDepth = 80;
            if (reportSeconds < 5 || reportSeconds > 600) reportSeconds = 30;
        }
    }

    private Config loadConfig() {
        Config c = new Config();
        Path file = configFile();
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // A file containing only JSON null yields null here, which leaves the default
                // object in place.
                Config loaded = GSON.fromJson(json, Config.class);
                if (loaded != null) c = loaded;
            }
        } catch (Throwable t) {
            if (LOG != null) LOG.atWarning().log("FenmenexProfiler: bad config, using defaults: " + t);
        }
        c.normalize();
        // Writing back after normalizing keeps the file in sync with the values actually used and
        // adds any keys it lacked.
        saveConfig(c);
        return c;
    }

    private void saveConfig(Config c) {
        try {
            Path dir = getDataDirectory();
            Files.createDirectories(dir);
            Path target = dir.resolve("config.json");
            Path tmp = dir.resolve("config.json.tmp");
            // Written to a temp file first, then moved over config.json in one step, so readers
            // never see a half-written file.
            Files.write(tmp, GSON.toJson(c).getBytes(StandardCharsets.UTF_8));
            // If the file system cannot move atomically this throws and the catch below only logs
            // it; the in-memory config is still used.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable t) {
            if (LOG != null) LOG.atWarning().log("FenmenexProfiler: could not save config: " + t);
        }
    }

    private Path configFile() { return getDataDirectory().resolve("config.json"); }

    // =====================================================================
    //  Report capture
    // =====================================================================

    /** Arms a {@code seconds}-long capture, then writes one static {@code report-<timestamp>.html}. */
    void startReport(int seconds, PlayerRef requester) {
        // A null sampler means start returned early because the config disabled profiling.
        if (sampler == null) {
            tell(requester, "FenmenexProfiler is disabled.");
            return;
        }
        // Only the caller that flips the flag from false to true proceeds; the flag is cleared in
        // the finally block of the scheduled job.
        if (!capturing.compareAndSet(false, true)) {
            tell(requester, "A report is already being captured \u2014 please wait.");
            return;
        }
        // Start the flame graph fresh so it covers this capture only.
        sampler.resetFlame();
        // Nothing is collected here; the job simply runs after the delay and reads what the
        // already running sampler gathered meanwhile.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                Path html = buildReport(seconds);
                if (html != null) {
                    String pretty = friendlyPath(html);
                    LOG.atInfo().log("FenmenexProfiler report written: " + pretty);
                    tell(requester, "Report ready: " + pretty);
                    tell(requester, "Download that file and open it in your web browser.");
                } else {
                    tell(requester, "Report failed \u2014 see server log.");
                }
            } catch (Throwable t) {
                if (LOG != null) LOG.atWarning().log("FenmenexProfiler report failed: " + t);
                tell(requester, "Report failed \u2014 see server log.");
            } finally {
                // Runs on success, on a null result and on any exception, so a failed report never
                // blocks later /glprof calls.
                capturing.set(false);
            }
        }, seconds, TimeUnit.SECONDS);
    }

    /** Builds the report HTML. Returns the path, or {@code null} if the template is missing or has no {@code </head>}. */
    private Path buildReport(int seconds) throws Exception {
        String template = loadDashboardTemplate();
        // A template without the head closing tag has nowhere to insert the data, so the report is
        // treated as failed.
        if (template == null || !template.contains("</head>")) return null;

        Map<String, Object> data = new LinkedHashMap<>();
        // The capture length is passed along so the metrics cover the same span the report waited
        // for.
        data.put("metrics", sampler.reportJson(seconds));
        data.put("flame", sampler.flameJson());
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("generatedAt", LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        report.put("durationSeconds", seconds);
        data.put("report", report);

        // String.replace inserts the script before every occurrence of the tag, making
        // window.__REPORT__ available to the page's scripts.
        String finalHtml = template.replace("</head>",
                "<script>window.__REPORT__=" + GSON_DATA.toJson(data) + ";</script>\n</head>");

        Path dir = getDataDirectory();
        Files.createDirectories(dir);
        // The file name uses second resolution; the capturing guard stops two reports from being
        // built at the same time.
        Path out = dir.resolve("report-" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".html");
        Path tmp = dir.resolve(out.getFileName() + ".tmp");
        Files.write(tmp, finalHtml.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return out;
    }

    /** Reads the dashboard template from inside the jar. */
    private String loadDashboardTemplate() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("dashboard.html")) {
            // Null means the resource is not on the plugin's class path; the caller turns this
            // into a failed report.
            if (in == null) return null;
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Short, copy-friendly path for chat. */
    private String friendlyPath(Path p) {
        // Only the data directory's own name and the file name are kept, e.g. a directory named
        // Prof gives mods/Prof/report-<stamp>.html.
        return "mods/" + getDataDirectory().getFileName() + "/" + p.getFileName();
    }

    /**
     * A null player is skipped and send errors are swallowed, so messaging can never abort the
     * report job before its cleanup.
     */
    private static void tell(PlayerRef player, String text) {
        if (player == null) return;
        try { player.sendMessage(Message.raw(text)); } catch (Throwable ignored) { }
    }

    // =====================================================================
    //  /glprof
    // =====================================================================

    public static class GlprofCommand extends AbstractPlayerCommand {

        private final FenmenexProfiler plugin;

        public GlprofCommand(FenmenexProfiler plugin) {
            super("glprof", "Capture a per-plugin CPU report (report.html in the plugin folder)");
            this.plugin = plugin;
        }

        /**
         * Runs for players only, since the base class supplies the calling player's reference.
         */
        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only players holding the '*' permission may trigger a report.
            if (!PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
                context.sendMessage(Message.raw("You do not have permission to use this command!"));
                return;
            }
            // Checked here too so a disabled profiler answers at once instead of announcing a
            // capture that cannot start.
            if (plugin.sampler() == null) {
                context.sendMessage(Message.raw("FenmenexProfiler is disabled."));
                return;
            }
            int secs = plugin.config().reportSeconds;
            context.sendMessage(Message.raw("FenmenexProfiler: capturing a " + secs
                    + "s report... I'll post the file path here when it's done."));
            // The announcement above is sent even if startReport then refuses because another
            // capture is already running.
            plugin.startReport(secs, playerRef);
        }
    }
}
