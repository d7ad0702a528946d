/*
 * Checks that Sampler attributes a busy thread running a registered plug-in's code to that
 * plug-in, and leaves out a thread of the same plug-in that is asleep. BusyPlugin is added to the
 * PluginManager, then one thread spins in its code and another sleeps in it. Once both are in
 * place, twenty samples and one aggregate are taken. reportJson is then expected to list Busy
 * alone, with the spinner's samples and CPU rate.
 */
package de.fenmenex.profiler;

import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import de.fenmenex.testplugin.BusyPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;

final class SamplerTest {

    @TempDir
    Path dir;

    @SuppressWarnings("unchecked")
    @Test
    void busyThreadCountsForItsPluginAndSleepingThreadAsIdle() throws Exception {
        PluginManager.get().add(new BusyPlugin(new JavaPluginInit(new PluginIdentifier("Busy"), dir)));
        CountDownLatch running = new CountDownLatch(1);
        AtomicBoolean stop = new AtomicBoolean();
        Thread spinner = new Thread(() -> BusyPlugin.spin(running, stop), "busy");
        Thread sleeper = new Thread(BusyPlugin::nap, "sleepy");
        spinner.start();
        sleeper.start();
        try {
            // Sampling starts only after the spinner has counted down inside spin.
            running.await();
            // A started sleeper may not be in Thread.sleep yet. Waiting for TIMED_WAITING makes
            // every sample see it asleep.
            while (sleeper.getState() != Thread.State.TIMED_WAITING) {
                Thread.onSpinWait();
            }
            Sampler sampler = new Sampler(10, 1000, 10, 1000, 80);
            for (int i = 0; i < 20; i++) {
                sampler.sample();
            }
            // aggregate runs after all samples and before reportJson reads the result.
            sampler.aggregate();

            List<Map<String, Object>> plugins = (List<Map<String, Object>>) sampler.reportJson(1).get("plugins");
            assertEquals(1, plugins.size());
            assertEquals("Busy", plugins.get(0).get("name"));
            // Only the spinner: the sleeper, in the same package, is idle.
            assertEquals(20L, plugins.get(0).get("samples"));
            // 20 samples of 10 ms in one 1000 ms window.
            assertEquals(200.0, plugins.get(0).get("cpuMsPerSec"));
        } finally {
            // The stop flag ends the spin loop, and the interrupt cuts the 60 s sleep short, so
            // both joins return promptly.
            stop.set(true);
            sleeper.interrupt();
            spinner.join();
            sleeper.join();
        }
    }
}
