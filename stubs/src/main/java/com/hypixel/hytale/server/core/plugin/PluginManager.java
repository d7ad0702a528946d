// Stand-in of the game server API: loads plug-in jars by their manifest and runs their life cycle.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public final class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();
    private static final HytaleLogger LOG = HytaleLogger.forEnclosingClass();

    private final List<PluginBase> plugins = new CopyOnWriteArrayList<>();

    public static PluginManager get() {
        return INSTANCE;
    }

    public List<PluginBase> getPlugins() {
        return List.copyOf(plugins);
    }

    public void add(PluginBase plugin) {
        plugins.add(plugin);
    }

    /** Loads every {@code *.jar} in {@code modsDir}; each plug-in's data folder is {@code modsDir/<Group>_<Name>}. */
    public void loadAll(Path modsDir) throws IOException {
        Files.createDirectories(modsDir);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : jars) {
                try {
                    load(jar, modsDir);
                } catch (Exception e) {
                    LOG.atWarning().log("Could not load " + jar.getFileName() + ": " + e);
                }
            }
        }
    }

    private void load(Path jar, Path modsDir) throws Exception {
        JsonObject manifest;
        try (JarFile file = new JarFile(jar.toFile())) {
            ZipEntry entry = file.getEntry("manifest.json");
            if (entry == null) {
                throw new IOException("no manifest.json");
            }
            try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                manifest = JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        String group = manifest.get("Group").getAsString();
        String name = manifest.get("Name").getAsString();
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, PluginManager.class.getClassLoader());
        JavaPluginInit init = new JavaPluginInit(new PluginIdentifier(name), modsDir.resolve(group + "_" + name));
        Class<?> main = loader.loadClass(manifest.get("Main").getAsString());
        add((PluginBase) main.getConstructor(JavaPluginInit.class).newInstance(init));
        LOG.atInfo().log("Loaded " + name + " " + manifest.get("Version").getAsString() + " from " + jar.getFileName());
    }

    public void setupAll() {
        plugins.forEach(PluginBase::setup);
    }

    public void startAll() {
        plugins.forEach(PluginBase::start);
    }

    public void shutdownAll() {
        plugins.forEach(PluginBase::shutdown);
    }
}
