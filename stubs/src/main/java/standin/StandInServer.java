/* Stand-in for the Paper server, not the real one: see the README. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in that plugin.yml on the class path names and reads console lines. Time stands
 * still between `tick` lines, and other lines stand for what players and the world do, since no
 * game client connects here; any other line is a command for the plug-in.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    /** Enough to kill a bat, as a sword or an arrow would. */
    private static final double HIT_DAMAGE = 6.0;
    private static final long TICK_MILLIS = 50L;

    final PrintStream out;
    final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();
    private final File workDir;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<Future<?>> asyncWork = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "async");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted here; on the server the console counts as an operator,
            // so a permission whose default is false stays denied unless it is set.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(text(message));
        }
    };
    private JavaPlugin plugin;
    private volatile long currentTick;
    private int lastNumber;

    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !"stop".equals(line.trim())) {
            server.console(line);
        }
        server.stop();
    }

    static String text(Component component) {
        return LegacyComponentSerializer.legacyAmpersand().serialize(component);
    }

    /** Creates the worlds, then loads and enables the plug-in with its data folder under plugins/. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        worlds.put("world", new StandInWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new StandInWorld(this, "world_nether", World.Environment.NETHER));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            description = new Yaml().load(in);
        }
        // The main class loads through the context class loader, which the server shares, rather
        // than through a class loader of the plug-in's own.
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(workDir, "plugins/" + description.get("name")), description, out);
        // An exception from onEnable ends start and main here; the server logs it and disables the
        // plug-in instead.
        plugin.onEnable();
        out.println("Done: type a command, or stop");
    }

    public void stop() {
        plugin.onDisable();
        asyncPool.shutdown();
        out.println("Stopped");
    }

    /** Runs one console line; a line that fails says why and leaves the server running. */
    public void console(String line) {
        String[] word = line.trim().split("\\s+");
        try {
            switch (word[0]) {
                case "" -> {
                }
                case "join" -> join(word[1], word.length > 2 && "op".equals(word[2]));
                case "quit" -> {
                    StandInPlayer player = player(word[1]);
                    callEvent(new PlayerQuitEvent(player));
                    player.remove();
                }
                case "tp" -> player(word[1]).teleport(new Location(world(word[2]), Double.parseDouble(word[3]), Double.parseDouble(word[4]),
                        Double.parseDouble(word[5]), word.length > 7 ? Float.parseFloat(word[6]) : 0f, word.length > 7 ? Float.parseFloat(word[7]) : 0f));
                case "gamemode" -> player(word[1]).gameMode = GameMode.valueOf(word[2].toUpperCase(Locale.ROOT));
                case "setblock" -> world(word[1]).setType(Integer.parseInt(word[2]), Integer.parseInt(word[3]), Integer.parseInt(word[4]),
                        Material.valueOf(word[5].toUpperCase(Locale.ROOT)));
                case "biome" -> world(word[1]).setBiome(Integer.parseInt(word[2]), Integer.parseInt(word[3]), Biome.valueOf(word[4].toUpperCase(Locale.ROOT)));
                case "tick" -> tick(word.length > 1 ? Integer.parseInt(word[1]) : 1);
                case "entities" -> entities.values().forEach(entity -> out.println(entity.describe()));
                case "click" -> {
                    StandInPlayer player = player(word[1]);
                    callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR));
                    callEvent(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
                }
                case "hit" -> strike(player(word[1]), entity(word[2]));
                case "shoot" -> {
                    StandInEntity target = entity(word[2]);
                    strike(new StandInEntity.StandInArrow(this, "-".equals(word[1]) ? null : player(word[1]), target.getLocation()), target);
                }
                case "target" -> out.println("target " + (callEvent(new EntityTargetEvent(entity(word[1]), player(word[2]))).isCancelled() ? "cancelled" : "not cancelled"));
                case "kill" -> entity(word[1]).damage(Double.MAX_VALUE, null);
                case "unload" -> unload(world(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3]));
                case "as" -> dispatch(player(word[1]), line.trim().split("\\s+", 3)[2]);
                case "tab" -> tab(line.stripLeading().substring(3).stripLeading());
                default -> dispatch(console, line.trim());
            }
        } catch (Exception e) {
            out.println("Error: " + e);
        }
    }

    private void join(String name, boolean op) {
        // No login or join event is called here, unlike on the server, so listeners first meet a
        // new player through later events.
        add(new StandInPlayer(this, name, op, new Location(world("world"), 0.5, 64.0, 0.5, 0f, 0f)));
        out.println(name + " joined the game");
    }

    /** A hit that nothing cancels deals its damage. */
    private void strike(Entity damager, StandInEntity target) {
        if (!callEvent(new EntityDamageByEntityEvent(damager, target)).isCancelled()) {
            target.damage(HIT_DAMAGE, damager);
        }
    }

    private void unload(StandInWorld world, int chunkX, int chunkZ) {
        var chunk = world.chunk(chunkX, chunkZ);
        callEvent(new ChunkUnloadEvent(chunk));
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Player) && !((StandInEntity) entity).persistent) {
                entity.remove();
            }
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] word = line.split("\\s+");
        // The first word, lower-cased, must equal a name declared in plugin.yml; the server also
        // resolves aliases and the plug-in-name prefix.
        PluginCommand command = plugin.getCommand(word[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            out.println("Unknown command: " + word[0]);
            return;
        }
        command.execute(sender, word[0], Arrays.copyOfRange(word, 1, word.length));
    }

    /** Completes LINE for the console, or for a player named first; a trailing space starts a new word. */
    private void tab(String rest) {
        String[] first = rest.split(" ", 2);
        CommandSender sender = console;
        if (first.length > 1 && getPlayerExact(first[0]) != null) {
            sender = getPlayerExact(first[0]);
            rest = first[1];
        }
        String[] word = rest.split(" ", -1);
        PluginCommand command = plugin.getCommand(word[0].toLowerCase(Locale.ROOT));
        List<String> completions = command == null ? List.of() : command.tabComplete(sender, word[0], Arrays.copyOfRange(word, 1, word.length));
        out.println("completions: " + String.join(" ", completions));
    }

    /** Each tick runs the tasks due and waits for the async work they hand off, then idles to 50 ms. */
    public void tick(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            long started = System.currentTimeMillis();
            currentTick++;
            for (Task task : tasks) {
                if (!task.cancelled && task.nextTick <= currentTick) {
                    task.nextTick += task.period;
                    // A period of zero or less makes the task run once; Bukkit runs a timer with a
                    // period of zero every tick.
                    task.cancelled = task.period <= 0;
                    task.runnable.run();
                }
            }
            tasks.removeIf(task -> task.cancelled);
            for (Future<?> work : asyncWork) {
                // The main thread blocks until each hand-off finishes, which the server does not
                // do; work handed off while this loop runs is left to a later tick, as the loop
                // walks a snapshot of the list.
                work.get();
                asyncWork.remove(work);
            }
            Thread.sleep(Math.max(0L, started + TICK_MILLIS - System.currentTimeMillis()));
        }
    }

    int nextNumber() {
        return ++lastNumber;
    }

    void add(StandInEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    private StandInWorld world(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    private StandInPlayer player(String name) {
        if (getPlayerExact(name) instanceof StandInPlayer player) {
            return player;
        }
        throw new IllegalArgumentException("No player " + name);
    }

    private StandInEntity entity(String number) {
        return entities.values().stream().filter(entity -> entity.number == Integer.parseInt(number)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No entity " + number));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return entities.values().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return entities.get(id) instanceof Player player ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    /** Finds the listener's @EventHandler methods; callEvent runs them by priority. */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are searched here; Bukkit also registers the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler meta = method.getAnnotation(EventHandler.class);
            if (meta != null) {
                handlers.add(new Registration(listener, method, meta));
            }
        }
        handlers.sort(Comparator.comparing(registration -> registration.meta().priority()));
    }

    /** Handlers that ignore cancelled events are skipped once one has cancelled it. */
    <T extends Event> T callEvent(T event) {
        for (Registration handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event) && !(handler.meta().ignoreCancelled() && event.isCancelled())) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    out.println("Error in " + handler.method().getName() + ": " + Objects.requireNonNullElse(e.getCause(), e));
                }
            }
        }
        return event;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable runnable) {
        return runTaskTimer(owner, runnable, 1L, 0L);
    }

    /** Runs off the main thread at once; the tick that handed it off waits for it before it ends. */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable runnable) {
        Future<?> work = asyncPool.submit(runnable);
        asyncWork.add(work);
        return () -> work.cancel(false);
    }

    private record Registration(Listener listener, Method method, EventHandler meta) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private volatile long nextTick;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
