// Stand-in for a Paper server: it plays the host's part for DuskTrade and no more. It enables its
// own Essentials stand-in, loads DuskTrade from plugin.yml as Paper does, ticks one main thread 20
// times a second and carries out console actions, one a line (see the README).
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager, GlobalRegionScheduler {
    private final File folder;
    private final Consumer<String> out;
    private final boolean withEssentials;
    private final Logger logger = new Logger("Server", null) {};
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    final Set<String> defaultPermissions = new HashSet<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<>();
    private final AtomicLong sequence = new AtomicLong();
    private volatile long tick;
    private volatile boolean running;
    private StandInEssentials essentials;

    private record Subscription(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private record Place(String name) implements World {
        @Override public String getName() { return name; }
    }

    private final class Task implements ScheduledTask, Comparable<Task> {
        private final Plugin plugin;
        private final long at, order = sequence.incrementAndGet();
        private final Consumer<ScheduledTask> body;

        /** Even without a delay a task waits for the next tick. */
        Task(Plugin plugin, long delay, Consumer<ScheduledTask> body) { this.plugin = plugin; this.at = tick + Math.max(1, delay); this.body = body; }

        @Override public int compareTo(Task other) { return at != other.at ? Long.compare(at, other.at) : Long.compare(order, other.order); }

        /** A disabled plugin's tasks no longer run. */
        void run() {
            if (plugin != null && !enabled.contains(plugin)) return;
            try { body.accept(this); }
            catch (Throwable error) { logger.log(Level.SEVERE, "Task of " + (plugin == null ? "the console" : plugin.getName()) + " failed", error); }
        }
    }

    /** The server's folder holds plugins/NAME; everything printed goes to out, a line each. */
    public StandInServer(File folder, Consumer<String> out, boolean withEssentials) {
        this.folder = folder;
        this.out = out;
        this.withEssentials = withEssentials;
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            @Override public void publish(LogRecord record) {
                print("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /** Runs in the current folder; -Dstandin.essentials=false starts without the economy. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out::println, !"false".equals(System.getProperty("standin.essentials")));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) server.run(line);
        server.stop();
    }

    public void start() {
        Bukkit.setServer(this);
        running = true;
        new Thread(this::loop, "Server thread").start();
        onMain(() -> {
            if (withEssentials) load(essentials = new StandInEssentials(), "Essentials");
            loadDescribed();
        });
    }

    /** Disables the plugins, last enabled first, and ends the main thread. */
    public void stop() {
        if (!running) return;
        onMain(() -> {
            List<Plugin> loaded = new ArrayList<>(plugins.values());
            Collections.reverse(loaded);
            loaded.forEach(this::disablePlugin);
        });
        running = false;
    }

    private void loop() {
        while (running) {
            long next = System.nanoTime() + 50_000_000L;
            tick++;
            for (Task task = queue.peek(); task != null && task.at <= tick; task = queue.peek()) queue.poll().run();
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    Task schedule(Plugin plugin, long delay, Consumer<ScheduledTask> body) {
        Task task = new Task(plugin, delay, body);
        queue.add(task);
        return task;
    }

    /** Runs the action on the main thread's next tick and waits for it. */
    private void onMain(Runnable action) {
        if (!running) return;
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(null, 1, task -> { try { action.run(); } finally { done.complete(null); } });
        done.join();
    }

    @SuppressWarnings("unchecked")
    private void loadDescribed() {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, StandInServer.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, spec) -> {
                PluginCommand command = new PluginCommand(label, plugin);
                commands.put(label, command);
                Object aliases = spec == null ? null : spec.get("aliases");
                for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases))
                    commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            });
            ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, spec) -> {
                // Only a default of true is honoured; Paper also reads op and not-op defaults,
                // which here grant nothing to anyone but ops.
                if (spec != null && Boolean.TRUE.equals(spec.get("default"))) defaultPermissions.add(permission);
            });
            load(plugin, (String) description.get("name"));
        } catch (Exception error) { logger.log(Level.SEVERE, "Could not load the plugin from plugin.yml", error); }
    }

    private void load(JavaPlugin plugin, String name) {
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugins.put(name, plugin);
        enablePlugin(plugin);
    }

    void print(String line) { out.accept(line); }
    static String plain(Component text) { return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(text); }
    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    // ---- The console

    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "console"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { print("[console] " + plain(message)); }
    };

    /** Carries out one console line; all but chat, wait and stop run on the main thread. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "wait" -> waitTicks(Long.parseLong(words[1]));
                case "op" -> ops.add(offlineId(words[1]));
                case "join" -> onMain(() -> players.computeIfAbsent(offlineId(words[1]), id -> new StandInPlayer(this, id, words[1]))
                        .join(words.length > 5 ? location(words, 2) : new Location(new Place("world"), 0, 64, 0)));
                case "eco" -> onMain(() -> eco(words));
                case "console" -> onMain(() -> dispatch(console, rest(line, 1), false));
                default -> act(line, words);
            }
        } catch (RuntimeException bad) { print("[console] cannot run '" + line + "': " + bad); }
    }

    private void act(String line, String[] words) {
        if (!(getPlayerExact(words[0]) instanceof StandInPlayer player)) { print("[console] " + words[0] + " is not online"); return; }
        String action = words.length > 1 ? words[1] : "";
        if (action.startsWith("/")) { onMain(() -> dispatch(player, rest(line, 1), false)); return; }
        switch (action) {
            case "tab" -> onMain(() -> dispatch(player, rest(line, 2), true));
            case "chat" -> chat(player, rest(line, 2));
            case "give" -> onMain(() -> player.getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length > 3 ? Integer.parseInt(words[3]) : 1)));
            case "click" -> onMain(() -> player.click(Integer.parseInt(words[2]), words.length > 3 && words[3].equals("shift")));
            case "drag" -> onMain(() -> player.drag(Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray()));
            case "close" -> onMain(player::closeInventory);
            case "view" -> onMain(player::view);
            case "tp" -> onMain(() -> player.teleport(location(words, 2)));
            case "die" -> onMain(() -> callEvent(new PlayerDeathEvent(player)));
            case "quit" -> onMain(() -> { callEvent(new PlayerQuitEvent(player)); player.online = false; });
            default -> print("[console] unknown action: " + line);
        }
    }

    /** The line after its first words, trailing spaces kept for tab completion. */
    private static String rest(String line, int words) { return line.stripLeading().split("\\s+", words + 1)[words]; }

    private static Location location(String[] words, int from) {
        return new Location(new Place(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]), Double.parseDouble(words[from + 3]));
    }

    private void waitTicks(long ticks) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(null, ticks, task -> done.complete(null));
        if (running) done.join();
    }

    private void eco(String[] words) {
        if (essentials == null || !essentials.isEnabled()) { print("[eco] no economy"); return; }
        OfflinePlayer player = getOfflinePlayer(words[1]);
        if (words.length > 2) essentials.setBalance(player, Double.parseDouble(words[2]));
        print("[eco] " + words[1] + " " + essentials.format(essentials.getBalance(player)));
    }

    /** Chat is fired off the main thread, as Paper does; what no listener cancels is broadcast. */
    private void chat(StandInPlayer player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        callEvent(event);
        // The broadcast ignores any message, format or recipients a listener set on the event, all
        // of which Paper would use.
        if (!event.isCancelled()) getOnlinePlayers().forEach(online -> online.sendMessage(Component.text("<" + player.getName() + "> " + text)));
    }

    private void dispatch(CommandSender sender, String text, boolean tab) {
        String[] parts = text.substring(1).split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || !command.getPlugin().isEnabled()) sender.sendMessage(Component.text("Unknown command."));
        else if (tab) print("[" + sender.getName() + " tab] " + String.join(", ", command.tabComplete(sender, parts[0], args.length == 0 ? new String[] {""} : args)));
        else command.execute(sender, parts[0], args);
    }

    // ---- Server

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(StandInPlayer::isOnline).toList(); }
    @Override public Player getPlayer(UUID id) { StandInPlayer player = players.get(id); return player != null && player.isOnline() ? player : null; }
    @Override public Player getPlayerExact(String name) { return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    /**
     * Any size is accepted here; Bukkit refuses a size that is not a multiple of 9 between 9 and
     * 54.
     */
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new StandInInventory(owner, size, title); }

    /** A player who was never seen has no name. */
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer known = players.get(id);
        return known != null ? known : new StandInPlayer(this, id, null);
    }

    /** Only players who joined are cached; null for any other name. */
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = getOfflinePlayerIfCached(name);
        return known != null ? known : new StandInPlayer(this, offlineId(name), name);
    }

    // ---- GlobalRegionScheduler

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, 1, task); }
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) { return schedule(plugin, delayTicks, task); }

    // ---- PluginManager

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public boolean isPluginEnabled(Plugin plugin) { return enabled.contains(plugin); }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (!enabled.add(plugin)) return;
        plugin.getLogger().info("Enabling " + plugin.getName());
        try { plugin.onEnable(); }
        catch (Throwable error) { logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), error); disablePlugin(plugin); }
    }

    /** Calls onDisable, then drops the plugin's listeners and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try { plugin.onDisable(); }
        catch (Throwable error) { logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error); }
        subscriptions.removeIf(subscription -> subscription.plugin() == plugin);
        services.values().removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, while Bukkit also registers non-public handlers declared
        // in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                subscriptions.add(new Subscription(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** Handlers run by priority; those with ignoreCancelled skip an event already cancelled. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made; Bukkit throws when an asynchronous event is fired on the main
        // thread or a synchronous one off it.
        subscriptions.stream().filter(subscription -> subscription.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Subscription::priority)).forEach(subscription -> {
                    if (subscription.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) return;
                    try { subscription.method().invoke(subscription.listener(), event); }
                    catch (ReflectiveOperationException error) {
                        logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + subscription.plugin().getName(),
                                error instanceof InvocationTargetException thrown ? thrown.getCause() : error);
                    }
                });
    }

    // ---- ServicesManager

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // One provider is kept per service and the priority is ignored, so the last registration
        // wins; Bukkit keeps them all and gives back the highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return (RegisteredServiceProvider<T>) services.get(service); }
}
