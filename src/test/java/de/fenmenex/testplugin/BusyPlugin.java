package de.fenmenex.testplugin;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** A plug-in outside the profiler's package, whose threads the sampler attributes to it. */
public class BusyPlugin extends JavaPlugin {

    /**
     * PluginManager.load creates plug-ins through this one-argument constructor.
     */
    public BusyPlugin(JavaPluginInit init) {
        super(init);
    }

    /** Burns CPU until {@code stop} is set; counts {@code running} down once inside. */
    public static void spin(CountDownLatch running, AtomicBoolean stop) {
        running.countDown();
        while (!stop.get()) {
            Thread.onSpinWait();
        }
    }

    /** Sleeps until interrupted. */
    public static void nap() {
        try {
            // An interrupt from the test ends the sleep, and nap then returns.
            Thread.sleep(60_000);
        } catch (InterruptedException ignored) {
        }
    }
}
