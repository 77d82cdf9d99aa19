/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** A missing file gives an empty configuration; a file that is not YAML throws. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> root) {
                    root.forEach((key, value) -> config.set(String.valueOf(key), value));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }
}
