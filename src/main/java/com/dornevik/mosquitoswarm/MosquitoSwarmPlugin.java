/*
 * Wires the plugin together. On enable it writes the default config, merges the chosen language
 * into it, builds one MosquitoManager shared by the event listener and the admin command, and
 * starts two repeating tasks. One task drives mosquito movement every tick. The other periodically
 * snapshots spawn state on the main thread, computes spawn decisions on an async thread and runs
 * them back on the main thread. Reload re-reads config and language, pushes the settings to the
 * manager and restarts both tasks.
 */
package com.dornevik.mosquitoswarm;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class MosquitoSwarmPlugin extends JavaPlugin {
    private LanguageManager languageManager;
    private MosquitoManager mosquitoManager;

    private BukkitTask spawnCheckTask;
    private BukkitTask movementTask;

    @Override
    public void onEnable() {
        // This must run before the language merge, which reads language.* settings and writes
        // messages into the loaded config.
        saveDefaultConfig();

        languageManager = new LanguageManager(this);
        languageManager.applyLanguageToConfig();

        mosquitoManager = new MosquitoManager(this);
        getServer().getPluginManager().registerEvents(new EventsListener(mosquitoManager), this);

        registerCommands();
        startTasks();

        getLogger().info("Loaded language: " + languageManager.getActiveLanguage() + " (" + languageManager.getActiveFileName() + ")");
        getLogger().info("MosquitoSwarm enabled (Paper API " + mosquitoManager.getPaperTargetVersion() + ")");
    }

    @Override
    public void onDisable() {
        stopTasks();
        // The manager is null when enabling failed before it was built.
        if (mosquitoManager != null) {
            mosquitoManager.shutdown();
        }
    }

    private void startTasks() {
        // The interval is read on each start, so a reload that changes it takes effect when the
        // tasks restart.
        long checkInterval = mosquitoManager.getCheckIntervalTicks();

        // Snapshots are taken on the main thread, decisions computed asynchronously,
        // and the resulting spawns executed back on the main thread.
        spawnCheckTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            List<MosquitoManager.SpawnSnapshot> snapshots = mosquitoManager.collectSpawnSnapshots();
            // An empty snapshot list ends the cycle before any async task is scheduled.
            if (snapshots.isEmpty()) {
                return;
            }

            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                // This runs off the main thread, so it works only on the snapshots and the
                // timestamp passed in.
                List<MosquitoManager.SpawnDecision> decisions =
                        mosquitoManager.computeSpawnDecisions(snapshots, System.currentTimeMillis());
                if (decisions.isEmpty()) {
                    return;
                }

                Bukkit.getScheduler().runTask(this, () -> mosquitoManager.executeSpawnDecisions(decisions));
            });
        }, checkInterval, checkInterval);

        // The movement task first runs after one tick, then every tick.
        movementTask = Bukkit.getScheduler().runTaskTimer(this, mosquitoManager::tickMosquitoes, 1L, 1L);
    }

    private void stopTasks() {
        if (spawnCheckTask != null) {
            spawnCheckTask.cancel();
            spawnCheckTask = null;
        }
        if (movementTask != null) {
            movementTask.cancel();
            movementTask = null;
        }
    }

    /**
     * synchronized so that two reloads cannot interleave their task stops and starts. The tasks
     * restart last so they use the reloaded check interval.
     */
    public synchronized void reloadPluginState() {
        reloadConfig();
        languageManager.applyLanguageToConfig();
        mosquitoManager.reloadSettings(getConfig(), getLogger());

        stopTasks();
        startTasks();
    }

    private void registerCommands() {
        PluginCommand command = getCommand("mosquito");
        // Without the plugin.yml entry the plugin still runs, but it has no admin command.
        if (command == null) {
            getLogger().warning("Command 'mosquito' not found in plugin.yml");
            return;
        }

        MosquitoAdminCommand adminCommand = new MosquitoAdminCommand(this, mosquitoManager);
        command.setExecutor(adminCommand);
        command.setTabCompleter(adminCommand);
    }
}
