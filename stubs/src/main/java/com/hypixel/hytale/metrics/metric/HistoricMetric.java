// Stand-in of the game server API: values recorded with their time, read back over periods.
package com.hypixel.hytale.metrics.metric;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.stream.LongStream;

public final class HistoricMetric {

    /** Each period's length in nanoseconds; a reader names a period by its index. */
    private final long[] periodsNanos;
    private final long longestNanos;
    /** {time, value} pairs, oldest first, times from System.nanoTime(). */
    private final ArrayDeque<long[]> entries = new ArrayDeque<>();

    public HistoricMetric(long... periodsNanos) {
        this.periodsNanos = periodsNanos.clone();
        this.longestNanos = Arrays.stream(periodsNanos).max().orElse(0);
    }

    /** Records one value; values older than the longest period are dropped. */
    public synchronized void add(long timeNanos, long value) {
        entries.addLast(new long[] {timeNanos, value});
        while (entries.peekFirst()[0] < timeNanos - longestNanos) {
            entries.removeFirst();
        }
    }

    /** Average of the values recorded within period {@code index}; 0 when there are none. */
    public synchronized double getAverage(int index) {
        return values(index).average().orElse(0);
    }

    /** Largest value recorded within period {@code index}; 0 when there are none. */
    public synchronized long calculateMax(int index) {
        return values(index).max().orElse(0);
    }

    private LongStream values(int index) {
        long from = System.nanoTime() - periodsNanos[index];
        return entries.stream().filter(entry -> entry[0] >= from).mapToLong(entry -> entry[1]);
    }
}
