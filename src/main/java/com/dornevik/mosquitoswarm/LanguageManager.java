/*
 * Picks a language file and merges its messages section into the plugin's loaded config, so other
 * code reads translated text from ordinary config paths. applyLanguageToConfig first copies the
 * four bundled files into the data folder's lang directory when they are missing. It then resolves
 * a file: an existing custom file wins; otherwise language.selected is used, or the JVM default
 * locale when that value is "auto" and auto-detect is on, reduced to a supported code with English
 * as the fallback. The resolved code and file name are kept in fields for logging, and the merge
 * changes only the in-memory config.
 */
package com.dornevik.mosquitoswarm;

import java.io.File;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LanguageManager {
    /**
     * Codes that have a bundled lang/<code>.yml resource; any other result falls back to "en".
     */
    private static final Set<String> SUPPORTED = Set.of("en", "ru", "de", "fr");

    private final JavaPlugin plugin;

    /**
     * These hold the defaults until applyLanguageToConfig resolves a file, and afterwards name the
     * file chosen.
     */
    private String activeLanguage = "en";
    private String activeFileName = "en.yml";

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void applyLanguageToConfig() {
        ensureBundledLanguageFiles();

        FileConfiguration config = plugin.getConfig();
        File selectedFile = resolveLanguageFile(config);
        // When the file is missing, the config keeps the messages it already had, from config.yml
        // or an earlier merge.
        if (selectedFile == null || !selectedFile.exists()) {
            plugin.getLogger().warning("Language file not found, using config defaults.");
            return;
        }

        YamlConfiguration langYaml = YamlConfiguration.loadConfiguration(selectedFile);
        ConfigurationSection sourceMessages = langYaml.getConfigurationSection("messages");
        if (sourceMessages == null) {
            plugin.getLogger().warning("No 'messages' section in " + selectedFile.getName() + ", using config defaults.");
            return;
        }

        ConfigurationSection targetMessages = config.getConfigurationSection("messages");
        // Created when config.yml has no messages section, so the merge still has a target.
        if (targetMessages == null) {
            targetMessages = config.createSection("messages");
        }

        copySection(sourceMessages, targetMessages);
    }

    public String getActiveLanguage() {
        return activeLanguage;
    }

    public String getActiveFileName() {
        return activeFileName;
    }

    private File resolveLanguageFile(FileConfiguration config) {
        String customFile = trim(config.getString("language.custom-file", ""));
        if (!customFile.isBlank()) {
            // The custom file is looked up under lang/ in the data folder. If it is absent, a
            // warning is logged and the selected/auto rules below apply.
            File custom = new File(plugin.getDataFolder(), "lang/" + customFile);
            if (custom.exists()) {
                activeFileName = custom.getName();
                // The language is taken from the file name: "ru_custom.yml" strips to "ru_custom"
                // and normalizes to "ru", while a name like "mine.yml" reports "en".
                activeLanguage = normalizeLanguage(stripExtension(custom.getName()));
                return custom;
            }
            plugin.getLogger().warning("Configured custom language file does not exist: " + custom.getAbsolutePath());
        }

        String selected = trim(config.getString("language.selected", "auto")).toLowerCase(Locale.ROOT);
        boolean autoDetect = config.getBoolean("language.auto-detect", true);

        String languageCode;
        // A blank value counts as "auto"; with auto-detect off, auto means English.
        if (selected.isBlank() || "auto".equals(selected)) {
            languageCode = autoDetect ? detectSystemLanguage() : "en";
        } else {
            languageCode = normalizeLanguage(selected);
        }

        if (!SUPPORTED.contains(languageCode)) {
            languageCode = "en";
        }

        activeLanguage = languageCode;
        activeFileName = languageCode + ".yml";

        File langFile = new File(plugin.getDataFolder(), "lang/" + activeFileName);
        if (!langFile.exists()) {
            // This is the same non-overwriting copy used for the bundled files, applied to the
            // resolved code only.
            plugin.saveResource("lang/" + activeFileName, false);
        }
        return langFile;
    }

    private void ensureBundledLanguageFiles() {
        for (String lang : SUPPORTED) {
            File file = new File(plugin.getDataFolder(), "lang/" + lang + ".yml");
            if (!file.exists()) {
                // The file is written only when absent, so edits to an existing language file
                // survive restarts and reloads.
                plugin.saveResource("lang/" + lang + ".yml", false);
            }
        }
    }

    private String detectSystemLanguage() {
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
        return normalizeLanguage(language);
    }

    /**
     * Any value outside the four supported codes or their English names becomes "en": "pt-BR"
     * becomes "pt_br", then "pt", then "en".
     */
    private String normalizeLanguage(String input) {
        if (input == null || input.isBlank()) {
            return "en";
        }
        // Reduce regional variants such as "ru-RU" or "en_US" to the base language
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (normalized.contains("_")) {
            normalized = normalized.substring(0, normalized.indexOf('_'));
        }
        return switch (normalized) {
            case "ru", "russian" -> "ru";
            case "de", "german" -> "de";
            case "fr", "french" -> "fr";
            case "en", "english" -> "en";
            default -> "en";
        };
    }

    /**
     * Recursive merge: nested sections are created in the target as needed, and source leaf values
     * overwrite the target's. Target keys absent from the source are left as they were, so a
     * translation missing a message keeps the config.yml text.
     */
    private void copySection(ConfigurationSection source, ConfigurationSection target) {
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                ConfigurationSection sourceChild = source.getConfigurationSection(key);
                if (sourceChild == null) {
                    continue;
                }
                ConfigurationSection targetChild = target.getConfigurationSection(key);
                if (targetChild == null) {
                    targetChild = target.createSection(key);
                }
                copySection(sourceChild, targetChild);
            } else {
                target.set(key, source.get(key));
            }
        }
    }

    private String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".yml" whole, and a name without a dot is
        // returned unchanged.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private String trim(String value) {
        // Null becomes an empty string, so callers can use isBlank and toLowerCase without a null
        // check.
        return value == null ? "" : value.trim();
    }
}
