/*
 * Handles the mosquito admin command and its tab completion, both gated on the mosquitoswarm.admin
 * permission. The first argument picks a subcommand. spawn checks a target player, an optional
 * type and an optional count against config limits, then asks the manager to spawn. reload hands
 * off to the plugin's full reload. All reply text comes from messages.command.* keys in the plugin
 * config, where the language merge places translations, with built-in fallbacks when a key is
 * absent, and is turned into components from '&' colour codes.
 */
package com.dornevik.mosquitoswarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class MosquitoAdminCommand implements CommandExecutor, TabCompleter {
    /**
     * Checked in both onCommand and onTabComplete, so senders without it get neither execution nor
     * suggestions.
     */
    private static final String ADMIN_PERMISSION = "mosquitoswarm.admin";

    private final MosquitoSwarmPlugin plugin;
    private final MosquitoManager mosquitoManager;
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();

    public MosquitoAdminCommand(MosquitoSwarmPlugin plugin, MosquitoManager mosquitoManager) {
        this.plugin = plugin;
        this.mosquitoManager = mosquitoManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the plugin.yml usage; usage errors go
        // through the configurable usage message instead.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(color(getCfg("messages.command.no-permission", "&cНедостаточно прав.")));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(color(usage(label)));
            return true;
        }

        // Subcommand matching ignores case, so "SPAWN" and "Spawn" both reach handleSpawn.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "spawn":
                return handleSpawn(sender, label, args);
            case "reload":
                return handleReload(sender);
            default:
                sender.sendMessage(color(usage(label)));
                return true;
        }
    }

    private boolean handleSpawn(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(color(usage(label)));
            return true;
        }

        // An exact online name is needed; a partial or offline name gets the not-found message.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            String message = getCfg("messages.command.player-not-found", "&cИгрок %player% не найден.")
                    .replace("%player%", args[1]);
            sender.sendMessage(color(message));
            return true;
        }

        boolean malaria = false;
        // The type is optional and defaults to normal; any value other than normal, malaria or
        // boss stops the command.
        if (args.length >= 3) {
            String typeArg = args[2].toLowerCase(Locale.ROOT);
            // "boss" is accepted as an alias for the malaria type
            if ("malaria".equals(typeArg) || "boss".equals(typeArg)) {
                malaria = true;
            } else if (!"normal".equals(typeArg)) {
                sender.sendMessage(color(getCfg(
                        "messages.command.invalid-type",
                        "&cТип должен быть normal или malaria."
                )));
                return true;
            }
        }

        // Both settings are clamped to at least 1, so a zero or negative config value acts as 1.
        // If the default exceeds the maximum, a spawn without a count fails the range check below.
        int defaultCount = Math.max(1, getConfig().getInt("commands.default-spawn-count", 1));
        int maxCount = Math.max(1, getConfig().getInt("commands.max-spawn-per-command", 5));
        int count = defaultCount;

        // Only a fourth argument overrides the default. For example, "spawn <player> malaria 3"
        // with the max at 5 gives a count of 3, while "7" or "0" is rejected by the range check.
        if (args.length >= 4) {
            try {
                count = Integer.parseInt(args[3]);
            } catch (NumberFormatException ex) {
                String message = getCfg("messages.command.invalid-count", "&cКоличество должно быть числом от 1 до %max%.")
                        .replace("%max%", String.valueOf(maxCount));
                sender.sendMessage(color(message));
                return true;
            }
        }

        if (count < 1 || count > maxCount) {
            String message = getCfg("messages.command.invalid-count", "&cКоличество должно быть числом от 1 до %max%.")
                    .replace("%max%", String.valueOf(maxCount));
            sender.sendMessage(color(message));
            return true;
        }

        // The messages report the count the manager returns, which may differ from the count
        // requested.
        int spawned = mosquitoManager.spawnForAdmin(target, malaria, count);
        String typeName = malaria
                ? getCfg("messages.command.type-malaria", "малярийный")
                : getCfg("messages.command.type-normal", "обычный");
        String success = getCfg("messages.command.spawn-success", "&aЗаспавнено %count%x %type% комаров для %player%.")
                .replace("%count%", String.valueOf(spawned))
                .replace("%type%", typeName)
                .replace("%player%", target.getName());

        sender.sendMessage(color(success));
        // A player who spawns mosquitoes on themselves gets only the success line, not a second
        // notice.
        if (!sender.equals(target)) {
            String notify = getCfg("messages.command.spawned-on-you", "&eНа вас заспавнили %count%x %type% комаров.")
                    .replace("%count%", String.valueOf(spawned))
                    .replace("%type%", typeName);
            target.sendMessage(color(notify));
        }
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        try {
            plugin.reloadPluginState();
            sender.sendMessage(color(getCfg("messages.command.reload-success", "&aMosquitoSwarm config reloaded.")));
        } catch (Exception ex) {
            sender.sendMessage(color(getCfg("messages.command.reload-failed", "&cReload failed. Check console.")));
            // Only the exception message is logged, not the stack trace.
            plugin.getLogger().severe("Failed to reload MosquitoSwarm: " + ex.getMessage());
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }

        // args.length includes the word being typed, so length 1 completes the subcommand and
        // length 4 completes the count.
        if (args.length == 1) {
            return partial(args[0], List.of("spawn", "reload"));
        }

        if (args.length == 2 && "spawn".equalsIgnoreCase(args[0])) {
            // Online names are filtered by a case-insensitive prefix and sorted ignoring case.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .sorted(String::compareToIgnoreCase)
                    .toList();
        }

        if (args.length == 3 && "spawn".equalsIgnoreCase(args[0])) {
            return partial(args[2], List.of("normal", "malaria"));
        }

        if (args.length == 4 && "spawn".equalsIgnoreCase(args[0])) {
            int maxCount = Math.max(1, getConfig().getInt("commands.max-spawn-per-command", 5));
            List<String> counts = new ArrayList<>();
            // Suggestions stop at 5 even when the configured maximum is higher: a max of 10 offers
            // 1 to 5, and a max of 3 offers 1 to 3.
            for (int i = 1; i <= Math.min(5, maxCount); i++) {
                counts.add(String.valueOf(i));
            }
            return partial(args[3], counts);
        }

        return List.of();
    }

    private List<String> partial(String input, List<String> values) {
        // This is a case-insensitive prefix filter, so an empty input matches every value.
        String needle = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(needle))
                .toList();
    }

    private FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    private String getCfg(String path, String fallback) {
        // The fallback text applies when the config has no value at the path.
        return getConfig().getString(path, fallback);
    }

    private String usage(String label) {
        return getCfg("messages.command.usage", "&e/%label% spawn <player> [normal|malaria] [count] &7| &e/%label% reload")
                .replace("%label%", label);
    }

    private Component color(String text) {
        // A null message becomes an empty component instead of failing.
        return legacy.deserialize(text == null ? "" : text);
    }
}
