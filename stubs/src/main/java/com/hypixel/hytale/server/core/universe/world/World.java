// Stand-in of the game server API: a world that ticks at its TPS on its own thread and records each
// tick's length. It holds no entities, so a tick does no game work.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.metrics.metric.HistoricMetric;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public final class World {

    private final String name;
    private final int tps;
    /** Tick lengths in nanoseconds over the last 10 seconds (period 0). */
    private final HistoricMetric tickLengths = new HistoricMetric(TimeUnit.SECONDS.toNanos(10));

    public World(String name, int tps) {
        this.name = name;
        this.tps = tps;
    }

    public int getTps() {
        return tps;
    }

    public HistoricMetric getBufferedTickLengthMetricSet() {
        return tickLengths;
    }

    /** Starts the world's tick thread. */
    public void start() {
        Thread thread = new Thread(this::tickLoop, "WorldThread - " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void tickLoop() {
        long interval = TimeUnit.SECONDS.toNanos(1) / tps;
        long next = System.nanoTime();
        while (true) {
            long begin = System.nanoTime();
            tick();
            long end = System.nanoTime();
            tickLengths.add(end, end - begin);
            next += interval;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /** One tick: the stand-in world has no entities or systems to update. */
    private void tick() {
    }
}
