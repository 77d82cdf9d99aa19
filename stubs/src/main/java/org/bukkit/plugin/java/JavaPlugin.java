/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private File dataFolder;
    private String name;
    private FileConfiguration config;

    /** The stand-in server's loader calls this before onEnable, with the plug-in's plugin.yml. */
    public final void init(Server server, File dataFolder, Map<String, Object> description, PrintStream out) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.name = String.valueOf(description.get("name"));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put(String.valueOf(command), new PluginCommand()));
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Reads only the data folder's file; the real JavaPlugin also sets the bundled config.yml
        // as defaults, so here a key missing from the file gets no default value.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a file bundled in the plug-in into the data folder; an existing one stays unless replace is true. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            // An existing file without replace is skipped silently here, where Bukkit logs a
            // warning.
            if (replace || !target.exists()) {
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), in.readAllBytes());
            }
        } catch (IOException e) {
            // Bukkit logs a failed write as an error; here it is thrown.
            throw new UncheckedIOException(e);
        }
    }
}
