/*
 * Samples the stack of every live thread and sorts each into an idle, engine, profiler, other or
 * named-plugin bucket, feeding non-idle stacks into a call tree for a flame graph. sample() bumps
 * per-bucket counters and adds its own run time; aggregate() drains those counters into a Snap
 * stored in a fixed-size ring and refreshes tick, heap, player and world figures. reportJson and
 * historyJson turn the ring into nested maps and lists, and flameJson snapshots the tree. The
 * ms-per-second conversions assume each Snap covers windowMs, so aggregate must run once per
 * window. The plugin package index is built lazily on the first sample.
 */
package de.fenmenex.profiler;

import com.hypixel.hytale.metrics.metric.HistoricMetric;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stack-sampling engine: thread walks, plugin identification and window aggregation.
 */
final class Sampler {
    /**
     * Clamped to at least 5 ms. Each sample of one thread is counted as this many ms of that
     * thread's CPU time.
     */
    private final int sampleIntervalMs;
    /**
     * Clamped to at least 250 ms. This is the span one aggregate() call is assumed to cover.
     */
    private final int windowMs;
    /**
     * Ring size, clamped to at least 10 windows.
     */
    private final int historyLen;
    /**
     * Passed to CallTree unchanged, with no clamp.
     */
    private final int flameMaxNodes;
    /**
     * Clamped to at least 8 frames.
     */
    private final int flameMaxDepth;
    /**
     * At least 1, so the core budget used in the percentage maths is never zero.
     */
    private final int cores;

    /**
     * Pending sample count per bucket name. sample() increments it, and aggregate() resets it to
     * zero. Keys stay in the map once created.
     */
    private final Map<String, AtomicLong> samplesByBucket = new ConcurrentHashMap<>();

    /**
     * Results of the most recent aggregate(), each written as a whole. Being volatile, they are
     * visible to threads other than the one that ran aggregate.
     */
    private volatile Map<String, Long> lastPluginCounts = new HashMap<>();
    private volatile long lastPluginTotal;
    private volatile long lastEngineSamples;
    private volatile long lastIdleSamples;
    private volatile long lastOtherSamples;
    private volatile long lastProfilerSamples;
    private volatile long lastTotalSamples;
    private volatile long lastThreadsPerSample;

    /**
     * Figures read from the first world in aggregate(). They keep their last values when a later
     * refresh fails.
     */
    private volatile double avgTickMs;
    private volatile double maxTickMs;
    private volatile int targetTps = 20;
    private volatile long heapUsedMB;
    private volatile long heapMaxMB;
    private volatile int playerCount;
    private volatile int worldCount;

    /**
     * Cost of the sampler itself. The two atomics gather nanoseconds and call counts during a
     * window, and aggregate turns them into the two doubles.
     */
    private volatile double sampleAvgMicros;
    private volatile double sampleCpuMsPerSec;
    private final AtomicLong sampleNanosWindow = new AtomicLong();
    private final AtomicLong sampleCountWindow = new AtomicLong();

    /** All samples for one window; used for the main chart. */
    static final class Snap {
        final Map<String, Long> pluginCounts;
        final long pluginTotal;
        final long engineSamples;
        final long idleSamples;
        final long totalSamples;

        Snap(
                Map<String, Long> pluginCounts,
                long pluginTotal,
                long engineSamples,
                long idleSamples,
                long totalSamples) {
            this.pluginCounts = pluginCounts;
            this.pluginTotal = pluginTotal;
            this.engineSamples = engineSamples;
            this.idleSamples = idleSamples;
            this.totalSamples = totalSamples;
        }
    }

    /**
     * Ring buffer of windows. Slots stay null until filled.
     */
    private final Snap[] history;
    /**
     * Index of the next slot to write. Once the ring is full, this is also the oldest entry, so
     * walking from here gives oldest to newest.
     */
    private volatile int historyHead = 0;

    /**
     * Maps a plugin's main-class package to its plugin name.
     */
    private final Map<String, String> packageToPlugin = new ConcurrentHashMap<>();
    private volatile boolean packageIndexBuilt = false;

    /**
     * Guards every access to tree. Without it, sample() could add stacks while flameJson or
     * resetFlame works on the same tree.
     */
    private final Object treeLock = new Object();
    private CallTree tree;

    Sampler(int sampleIntervalMs, int windowMs, int historyLen, int flameMaxNodes, int flameMaxDepth) {
        this.sampleIntervalMs = Math.max(5, sampleIntervalMs);
        this.windowMs = Math.max(250, windowMs);
        this.historyLen = Math.max(10, historyLen);
        this.flameMaxNodes = flameMaxNodes;
        this.flameMaxDepth = Math.max(8, flameMaxDepth);
        this.cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        this.history = new Snap[this.historyLen];
        this.tree = new CallTree(this.flameMaxNodes);
    }

    int sampleIntervalMs() {
        return sampleIntervalMs;
    }

    int windowMs() {
        return windowMs;
    }

    /** One stack sample across all threads; the time it takes is measured as well. */
    void sample() {
        // Taken before the try, so the finally block records the time even when the walk throws.
        long t0 = System.nanoTime();
        try {
            // The calling thread is skipped by identity, so the sampler never samples itself.
            Thread profilerThread = Thread.currentThread();
            if (!packageIndexBuilt) {
                buildPackageIndex();
            }

            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            // Counts every thread kept after filtering, idle ones included.
            int total = 0;
            for (Map.Entry<Thread, StackTraceElement[]> entry : all.entrySet()) {
                Thread thread = entry.getKey();
                if (thread == profilerThread || !isInterestingThread(thread)) {
                    continue;
                }
                StackTraceElement[] stack = entry.getValue();
                // Idle threads get no plugin lookup and are left out of the flame tree.
                String bucket = isIdle(thread, stack) ? "(idle)" : identify(stack);
                bump(bucket);
                total++;
                if (!"(idle)".equals(bucket)) {
                    // An empty fold is not added. This happens only when the kept frames are all
                    // reflection or invoke frames.
                    List<String> folded = foldStack(stack);
                    if (!folded.isEmpty()) {
                        synchronized (treeLock) {
                            tree.add(folded);
                        }
                    }
                }
            }
            lastThreadsPerSample = total;
        } catch (Throwable ignored) {
        } finally {
            sampleNanosWindow.addAndGet(System.nanoTime() - t0);
            sampleCountWindow.incrementAndGet();
        }
    }

    private void bump(String bucket) {
        // Creates the counter on the first hit for a new bucket. The concurrent map makes this
        // race-free against aggregate's reads.
        samplesByBucket.computeIfAbsent(bucket, ignored -> new AtomicLong()).incrementAndGet();
    }

    /** Flame frames from a stack: "Simple.method", root to leaf, at most flameMaxDepth frames counted from the root. */
    private List<String> foldStack(StackTraceElement[] stack) {
        // The stack array lists the leaf first, so walking from the end gives root to leaf.
        // Example: with 12 frames and flameMaxDepth 8, minIndex is 4, so frames 11 down to 4 are
        // kept. Skipped reflection and invoke frames still use up depth, so fewer than 8 entries
        // may be returned.
        List<String> frames = new ArrayList<>(Math.min(stack.length, flameMaxDepth));
        int minIndex = Math.max(0, stack.length - flameMaxDepth);
        for (int i = stack.length - 1; i >= minIndex; i--) {
            StackTraceElement frame = stack[i];
            String cls = frame.getClassName();
            if (cls.startsWith("jdk.internal.reflect.") || cls.startsWith("java.lang.invoke.")) {
                continue;
            }
            frames.add(simpleFrame(cls, frame.getMethodName()));
        }
        return frames;
    }

    private static String simpleFrame(String cls, String method) {
        // Drops the package. For example, "a.b.Foo" with "run" becomes "Foo.run". A class name
        // with no dot is used as is.
        int dot = cls.lastIndexOf('.');
        return (dot >= 0 ? cls.substring(dot + 1) : cls) + "." + method;
    }

    /**
     * Runs once. The flag is set after the loop even if the plugin lookup throws, so the index is
     * never retried.
     */
    private void buildPackageIndex() {
        try {
            List<PluginBase> plugins = PluginManager.get().getPlugins();
            for (PluginBase plugin : plugins) {
                String fullName = plugin.getClass().getName();
                int lastDot = fullName.lastIndexOf('.');
                // A lastDot of 0 or below means there is no real package, such as a class in the
                // default package, so it cannot be used as a prefix.
                if (lastDot <= 0) {
                    continue;
                }
                String pkg = fullName.substring(0, lastDot);
                // Classes under com.hypixel. are skipped as plugin packages. identify() also
                // treats that prefix as engine code.
                if (pkg.startsWith("com.hypixel.")) {
                    continue;
                }
                // If two plugins share a package, the first one listed keeps it.
                packageToPlugin.putIfAbsent(pkg, plugin.getIdentifier().getName());
            }
        } catch (Throwable ignored) {
        }
        packageIndexBuilt = true;
    }

    /**
     * A thread counts as idle when it is not RUNNABLE (blocked, waiting or sleeping), has no
     * stack, or has a top frame parked in a native poll, select or accept call. Those calls report
     * RUNNABLE while they are waiting.
     */
    private static boolean isIdle(Thread thread, StackTraceElement[] stack) {
        if (thread.getState() != Thread.State.RUNNABLE) {
            return true;
        }
        if (stack.length == 0) {
            return true;
        }
        String topClass = stack[0].getClassName();
        String topMethod = stack[0].getMethodName();
        if (topMethod.equals("epollWait") || topMethod.equals("kevent0") || topMethod.equals("poll0")) {
            return true;
        }
        if (topClass.equals("sun.nio.ch.EPoll") && topMethod.equals("wait")) {
            return true;
        }
        if (topClass.endsWith("SelectorImpl") && (topMethod.equals("select") || topMethod.equals("doSelect"))) {
            return true;
        }
        if (topClass.equals("sun.nio.ch.Net") && (topMethod.equals("accept") || topMethod.equals("poll"))) {
            return true;
        }
        if (topMethod.equals("accept0")) {
            return true;
        }
        return false;
    }

    /**
     * Walks from the leaf toward the root and stops at the first frame outside the listed library
     * and platform prefixes. That frame's package picks the plugin, or "(other)" if no indexed
     * package matches. If every frame is library code, the result is "(engine)".
     */
    private String identify(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            String clazz = frame.getClassName();
            // This check comes before the library skip, so a stack through profiler code is booked
            // as "(profiler)" even when library frames sit above it.
            if (clazz.startsWith("de.fenmenex.profiler.")) {
                return "(profiler)";
            }
            if (clazz.startsWith("java.")
                    || clazz.startsWith("jdk.")
                    || clazz.startsWith("sun.")
                    || clazz.startsWith("com.hypixel.")
                    || clazz.startsWith("io.netty.")
                    || clazz.startsWith("io.sentry.")
                    || clazz.startsWith("it.unimi.dsi.")
                    || clazz.startsWith("org.")
                    || clazz.startsWith("ch.qos.")
                    || clazz.startsWith("com.google.")
                    || clazz.startsWith("joptsimple.")) {
                continue;
            }
            for (Map.Entry<String, String> entry : packageToPlugin.entrySet()) {
                String pkg = entry.getKey();
                // The trailing dot stops package "a.b" from matching class "a.bc.X".
                if (clazz.startsWith(pkg + ".") || clazz.equals(pkg)) {
                    return entry.getValue();
                }
            }
            return "(other)";
        }
        return "(engine)";
    }

    /**
     * Drops null threads and threads with no name, as well as named JVM, console, network and
     * profiler helper threads.
     */
    private static boolean isInterestingThread(Thread thread) {
        if (thread == null) {
            return false;
        }
        String name = thread.getName();
        return name != null && !isNoiseThread(name);
    }

    private static boolean isNoiseThread(String name) {
        if (name.equals("Reference Handler")) return true;
        if (name.equals("Finalizer")) return true;
        if (name.equals("Signal Dispatcher")) return true;
        if (name.equals("Service Thread")) return true;
        if (name.equals("Notification Thread")) return true;
        if (name.equals("Common-Cleaner")) return true;
        if (name.equals("Attach Listener")) return true;
        if (name.equals("Process Reaper")) return true;
        if (name.equals("VM Thread")) return true;
        if (name.equals("VM Periodic Task Thread")) return true;
        if (name.startsWith("Monitor Deflation")) return true;
        if (name.startsWith("C1 CompilerThread")) return true;
        if (name.startsWith("C2 CompilerThread")) return true;
        if (name.startsWith("G1 ")) return true;
        if (name.startsWith("GC ")) return true;
        if (name.contains("GC#")) return true;
        if (name.equals("HytaleConsole")) return true;
        if (name.equals("ConsoleThread")) return true;
        if (name.equals("HytaleLogger")) return true;
        if (name.equals("ForceTimeHighResolution")) return true;
        if (name.equals("KeepAlive")) return true;
        if (name.equals("TokenRefresh")) return true;
        if (name.equals("PathWatcher")) return true;
        if (name.equals("FileSystemWatchService")) return true;
        if (name.equals("MapKeyMapCodec")) return true;
        if (name.startsWith("EntityHolderReferenceThread")) return true;
        if (name.startsWith("ServerWorkerGroup")) return true;
        if (name.startsWith("HttpClient-")) return true;
        if (name.startsWith("Sentry")) return true;
        if (name.startsWith("FenmenexProfiler-Http")) return true;
        return false;
    }

    /** Folds pending bucket counts into the window snapshot, resets them and appends to history. */
    void aggregate() {
        try {
            Map<String, Long> pluginCounts = new HashMap<>();
            long pluginTotal = 0;
            long idle = 0;
            long engine = 0;
            long other = 0;
            long profiler = 0;
            long total = 0;
            // getAndSet(0) reads and clears each counter atomically. A sample added just after the
            // read therefore lands in the next window and is not lost.
            for (Map.Entry<String, AtomicLong> entry : samplesByBucket.entrySet()) {
                long count = entry.getValue().getAndSet(0);
                // Buckets with no hits this window are left out, so pluginCounts holds only
                // plugins that were seen.
                if (count == 0) {
                    continue;
                }
                String bucket = entry.getKey();
                total += count;
                switch (bucket) {
                    case "(idle)" -> idle += count;
                    case "(engine)" -> engine += count;
                    case "(other)" -> other += count;
                    case "(profiler)" -> profiler += count;
                    default -> {
                        // Any bucket name other than the four fixed ones is a plugin name from
                        // identify().
                        pluginCounts.put(bucket, count);
                        pluginTotal += count;
                    }
                }
            }

            lastPluginCounts = pluginCounts;
            lastPluginTotal = pluginTotal;
            lastIdleSamples = idle;
            lastEngineSamples = engine;
            lastOtherSamples = other;
            lastProfilerSamples = profiler;
            lastTotalSamples = total;

            history[historyHead] = new Snap(pluginCounts, pluginTotal, engine, idle, total);
            // Advances the ring. For example, with historyLen 10 and head 9, the next write goes
            // to slot 0, overwriting the oldest window.
            historyHead = (historyHead + 1) % historyLen;

            long sampleNanos = sampleNanosWindow.getAndSet(0);
            long sampleCount = sampleCountWindow.getAndSet(0);
            if (sampleCount > 0) {
                // The long division truncates before scaling. For example, 4,000,000 ns over 20
                // samples gives 200,000 ns, which becomes 200.0 µs. With no samples, the previous
                // average is kept.
                sampleAvgMicros = sampleNanos / sampleCount / 1000.0;
            }
            // Converts to sampler CPU ms per second of wall time. For example, 4 ms spent in a 500
            // ms window gives 8.0 ms/s.
            sampleCpuMsPerSec = (sampleNanos / 1_000_000.0) / (windowMs / 1000.0);

            try {
                Collection<World> worlds = Universe.get().getWorlds().values();
                worldCount = worlds.size();
                // Only the first world in the map's iteration order supplies tick and TPS figures.
                World first = worlds.stream().findFirst().orElse(null);
                if (first != null) {
                    HistoricMetric metric = first.getBufferedTickLengthMetricSet();
                    if (metric != null) {
                        // The metric values are treated as nanoseconds and converted to
                        // milliseconds.
                        avgTickMs = metric.getAverage(0) / 1_000_000.0;
                        maxTickMs = metric.calculateMax(0) / 1_000_000.0;
                    }
                    targetTps = first.getTps();
                }
            } catch (Throwable ignored) {
            }

            Runtime runtime = Runtime.getRuntime();
            // Used heap is the allocated heap minus its free part, in bytes, divided by 1,048,576
            // to give MiB.
            heapUsedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            heapMaxMB = runtime.maxMemory() / (1024 * 1024);

            try {
                playerCount = Universe.get().getPlayers().size();
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Chart series: entry 0 carries the topPlugins names, the rest are windows with engine,
     * plugin, idle, total, capPlugin, capEngine (as fractions of core capacity) and byPlugin.
     */
    private List<Object> historyJson() {
        // The top names are ranked by their totals across every stored window, so the chart keeps
        // the same series in all windows. Only the eight largest get their own series.
        Map<String, Long> cumulative = new HashMap<>();
        for (Snap snap : history) {
            if (snap == null) continue;
            for (Map.Entry<String, Long> entry : snap.pluginCounts.entrySet()) {
                cumulative.merge(entry.getKey(), entry.getValue(), Long::sum);
            }
        }
        List<Map.Entry<String, Long>> ranked = new ArrayList<>(cumulative.entrySet());
        ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<String> topNames = new ArrayList<>();
        for (int i = 0; i < Math.min(ranked.size(), 8); i++) {
            topNames.add(ranked.get(i).getKey());
        }
        Set<String> topSet = new HashSet<>(topNames);

        List<Object> result = new ArrayList<>();
        for (int offset = 0; offset < historyLen; offset++) {
            int index = (historyHead + offset) % historyLen;
            Snap snap = history[index];
            if (snap == null) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("engine", snap.engineSamples);
            entry.put("plugin", snap.pluginTotal);
            entry.put("idle", snap.idleSamples);
            entry.put("total", snap.totalSamples);
            // Snap does not store "(other)" or "(profiler)" on their own. This remainder holds
            // both, clamped at zero.
            long other = Math.max(0L, snap.totalSamples - snap.engineSamples - snap.idleSamples - snap.pluginTotal);
            double coreCapacityMs = (double) cores * windowMs;
            // This is the share of all cores' time in the window. For example, 80 plugin samples ×
            // 10 ms over 4 cores × 1000 ms gives 0.2. The value is capped at 1.
            double capPlugin = coreCapacityMs > 0 ? Math.min(1.0, snap.pluginTotal * (double) sampleIntervalMs / coreCapacityMs) : 0;
            // Engine share is capped at whatever plugins leave, so the two stacked shares never go
            // above 1.
            double capEngine = coreCapacityMs > 0
                    ? Math.min(Math.max(0.0, 1.0 - capPlugin), (snap.engineSamples + other) * (double) sampleIntervalMs / coreCapacityMs)
                    : 0;
            entry.put("capPlugin", round3(capPlugin));
            entry.put("capEngine", round3(capEngine));

            Map<String, Long> byPlugin = new LinkedHashMap<>();
            long topSum = 0;
            for (String name : topNames) {
                Long count = snap.pluginCounts.get(name);
                if (count != null && count > 0) {
                    byPlugin.put(name, count);
                    topSum += count;
                }
            }
            // Counts from plugins outside the top eight are grouped into "(rest)".
            long remainder = snap.pluginTotal - topSum;
            if (remainder > 0) {
                byPlugin.put("(rest)", remainder);
            }
            entry.put("byPlugin", byPlugin);
            result.add(entry);
        }

        Map<String, Object> first = new LinkedHashMap<>();
        first.put("topPlugins", topNames);
        // The list of names goes in front, after the windows, so it is always element 0, even when
        // the ring is empty.
        result.add(0, first);
        return result;
    }

    /** Report: the last `count` windows averaged, in ms per second against the core budget. */
    Map<String, Object> reportJson(int count) {
        List<Snap> collected = new ArrayList<>();
        for (int offset = 0; offset < historyLen; offset++) {
            int index = (historyHead + offset) % historyLen;
            Snap snap = history[index];
            if (snap != null) {
                collected.add(snap);
            }
        }
        // Keeps the newest max(1, count) windows, so a count of zero or less still reports the
        // latest window.
        List<Snap> snaps = collected.subList(
                Math.max(0, collected.size() - Math.max(1, count)),
                collected.size());
        // Never zero, so an empty ring gives zeros instead of a division by zero.
        int windowCount = Math.max(1, snaps.size());
        Map<String, Long> merged = new HashMap<>();
        long engineSum = 0;
        long idleSum = 0;
        long totalSum = 0;
        long pluginSum = 0;
        for (Snap snap : snaps) {
            engineSum += snap.engineSamples;
            idleSum += snap.idleSamples;
            totalSum += snap.totalSamples;
            pluginSum += snap.pluginTotal;
            for (Map.Entry<String, Long> entry : snap.pluginCounts.entrySet()) {
                merged.merge(entry.getKey(), entry.getValue(), Long::sum);
            }
        }
        // This remainder covers the "(other)" and "(profiler)" samples and is counted with the
        // engine figure below.
        long otherSum = Math.max(0L, totalSum - engineSum - idleSum - pluginSum);
        double toMs = 1000.0 / windowMs;
        double coreBudgetMs = cores * 1000.0;
        // Average samples per window × interval gives ms per window, and toMs scales that to per
        // second. For example, 300 samples over 3 windows, 10 ms and a 500 ms window give 100 × 10
        // × 2 = 2000 ms/s. With 4 cores (a 4000 ms budget), that is 50%.
        double pluginMsPerSec = (pluginSum / (double) windowCount) * sampleIntervalMs * toMs;
        double nonIdleMsPerSec = ((engineSum + otherSum) / (double) windowCount) * sampleIntervalMs * toMs;
        double usedRaw = pluginMsPerSec + nonIdleMsPerSec;

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sampleIntervalMs", sampleIntervalMs);
        result.put("sampleHz", Math.round(1000.0 / sampleIntervalMs));
        result.put("windowMs", windowMs);
        result.put("threadsPerSample", lastThreadsPerSample);
        result.put("cores", cores);
        result.put("totalSamples", totalSum);
        result.put("idleSamples", idleSum);
        result.put("engineSamples", engineSum);
        result.put("pluginSamples", pluginSum);
        result.put("otherSamples", otherSum);
        result.put("profilerSamples", 0);
        result.put("serverUsedPct", round1(usedRaw / coreBudgetMs * 100.0));
        // Clamped at zero so oversampling cannot produce a negative free share.
        result.put("serverFreePct", round1(Math.max(0, coreBudgetMs - usedRaw) / coreBudgetMs * 100.0));
        result.put("pluginsPctServer", round1(pluginMsPerSec / coreBudgetMs * 100.0));
        result.put("enginePctServer", round1(nonIdleMsPerSec / coreBudgetMs * 100.0));
        result.put("pluginsMsPerSec", round1(pluginMsPerSec));

        List<Map.Entry<String, Long>> ranked = new ArrayList<>(merged.entrySet());
        ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Object> plugins = new ArrayList<>();
        for (Map.Entry<String, Long> entry : ranked) {
            double cpuMsPerSec = (entry.getValue() / (double) windowCount) * sampleIntervalMs * toMs;
            Map<String, Object> pluginInfo = new LinkedHashMap<>();
            pluginInfo.put("name", entry.getKey());
            pluginInfo.put("samples", entry.getValue());
            pluginInfo.put("pctServer", round2(cpuMsPerSec / coreBudgetMs * 100.0));
            // This is the plugin's share of all plugin samples, independent of core count.
            pluginInfo.put("pctOfPlugins", pct(entry.getValue(), pluginSum));
            pluginInfo.put("cpuMsPerSec", round1(cpuMsPerSec));
            // 1000 ms of CPU per second is one full core, so dividing by 10 gives the percentage
            // of one core.
            pluginInfo.put("pctCore", round1(cpuMsPerSec / 10.0));
            plugins.add(pluginInfo);
        }
        result.put("plugins", plugins);

        Map<String, Object> tick = new LinkedHashMap<>();
        tick.put("avgMs", round2(avgTickMs));
        tick.put("maxMs", round2(maxTickMs));
        tick.put("tps", targetTps);
        result.put("tick", tick);

        Map<String, Object> heap = new LinkedHashMap<>();
        heap.put("usedMB", heapUsedMB);
        heap.put("maxMB", heapMaxMB);
        // The long division truncates, so for example 1023 of 2048 MB gives 49. A max of zero
        // gives 0.
        heap.put("pct", heapMaxMB > 0 ? (int) (heapUsedMB * 100 / heapMaxMB) : 0);
        result.put("heap", heap);
        result.put("players", playerCount);
        result.put("worlds", worldCount);

        Map<String, Object> profiler = new LinkedHashMap<>();
        profiler.put("avgSampleMicros", round1(sampleAvgMicros));
        profiler.put("cpuMsPerSec", round1(sampleCpuMsPerSec));
        profiler.put("pctCore", round2(sampleCpuMsPerSec / 10.0));
        result.put("profiler", profiler);
        result.put("history", historyJson());
        return result;
    }

    /** Flame tree snapshot with its hit and node counts. */
    Map<String, Object> flameJson() {
        // All four values are read under the lock, so they describe the same tree state.
        synchronized (treeLock) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("tree", tree.toMap(0.005));
            result.put("totalHits", tree.totalHits());
            result.put("nodes", tree.nodes());
            result.put("capped", tree.isCapped());
            return result;
        }
    }

    /** Starts a fresh flame measurement. */
    void resetFlame() {
        // Cleared under the same lock that sample() holds while adding, so no stack is half-added
        // when the reset happens.
        synchronized (treeLock) {
            tree.clear();
        }
    }

    private static int pct(long part, long whole) {
        // Rounds to the nearest whole percent, so 1 of 3 gives 33. A whole of zero gives 0.
        return whole > 0 ? (int) Math.round(part * 100.0 / whole) : 0;
    }

    private static double round1(double value) {
        // Uses Math.round, so halves round up. For example, 12.35 becomes 12.4, and 12.34 becomes
        // 12.3.
        return Math.round(value * 10.0) / 10.0;
    }

    private static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private static double round3(double value) {
        // Rounds to three decimals, so 0.12345 becomes 0.123. This is used for the chart's
        // core-capacity fractions.
        return Math.round(value * 1000.0) / 1000.0;
    }
}
