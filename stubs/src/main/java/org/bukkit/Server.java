// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: one flat world, players made from the console, plugins, the command map,
 * the event bus and a main thread ticking at 20 TPS. No network and no physics.
 */
public class Server {
    private static Server instance;

    private final World world = new World("world");
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final Set<String> banned = ConcurrentHashMap.newKeySet();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final Deque<Long> tickTimes = new ArrayDeque<>();
    private volatile long lagMillis;
    private volatile long ticks;
    private volatile Thread mainThread;

    public Server() { instance = this; }

    public static Server get() { return instance; }

    public String getName() { return "StandIn"; }
    /**
     * These version getters return fixed strings, where Paper reports the build and game version
     * it is actually running.
     */
    public String getVersion() { return "StandIn (MC: 1.21.1)"; }
    public String getBukkitVersion() { return "1.21.1-R0.1-SNAPSHOT"; }
    public String getMinecraftVersion() { return "1.21.1"; }
    /**
     * This is always false, while Paper returns the online-mode setting from its configuration.
     */
    public boolean getOnlineMode() { return false; }
    public World world() { return world; }
    public List<World> getWorlds() { return List.of(world); }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public CommandMap getCommandMap() { return commandMap; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Map<UUID, Entity> entities() { return entities; }
    public Set<String> banned() { return banned; }
    public List<JavaPlugin> loaded() { return loaded; }
    public long ticks() { return ticks; }
    public void lag(long millis) { this.lagMillis = millis; }
    /**
     * Until runTicks has started, mainThread is null, so no thread counts as primary; on Paper the
     * server thread is always the primary one.
     */
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayerExact(String name) { return name == null ? null : players.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * For a name with no exact match, this returns the first online player in map order whose name
     * starts with it; Bukkit instead picks the prefix match whose length is closest to the typed
     * name.
     */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        for (Player player : players.values()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return player;
        }
        return null;
    }
    public Player getPlayer(UUID id) {
        return entities.get(id) instanceof Player player && player.isOnline() ? player : null;
    }

    /** TPS over the last 100 ticks (counted as 20 TPS until 100 have run), the same figure for the three spans. */
    public double[] getTPS() {
        synchronized (tickTimes) {
            if (tickTimes.size() < 2) return new double[] {20, 20, 20};
            double seconds = (tickTimes.peekLast() - tickTimes.peekFirst()) / 1e9 + (100 - tickTimes.size()) * 0.05;
            double tps = Math.min(20, 99 / seconds);
            return new double[] {tps, tps, tps};
        }
    }

    // ---------------------------------------------------------------------------------- players

    /** A player logs in at the spawn: PlayerJoinEvent. A banned name is refused. */
    public Player join(String name, Locale locale, boolean op) {
        if (banned.contains(name.toLowerCase(Locale.ROOT))) {
            print("[Server] " + name + " was refused: banned");
            return null;
        }
        if (getPlayerExact(name) != null) return getPlayerExact(name);
        Player player = new Player(name, locale, world.getSpawnLocation());
        player.setOp(op);
        players.put(name.toLowerCase(Locale.ROOT), player);
        entities.put(player.getUniqueId(), player);
        print("[Server] " + name + " joined (" + locale + (op ? ", op" : "") + ")");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player, String why) {
        if (players.remove(player.getName().toLowerCase(Locale.ROOT)) == null) return;
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        player.remove();
        print("[Server] " + player.getName() + " left (" + why + ")");
    }

    // ---------------------------------------------------------------------------------- plugins

    /** onEnable, then the COMMANDS lifecycle event, then PluginEnableEvent. */
    public void enable(JavaPlugin plugin) {
        print("[Server] Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        pluginManager.add(plugin);
        try {
            plugin.setEnabled(true);
            plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, registrar(plugin));
        } catch (Throwable failure) {
            print("[Server] Error enabling " + plugin.getName() + ": " + failure);
            failure.printStackTrace(System.out);
            disable(plugin);
            return;
        }
        pluginManager.callEvent(new PluginEnableEvent(plugin));
    }

    public void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        print("[Server] Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable failure) {
            print("[Server] Error disabling " + plugin.getName() + ": " + failure);
            failure.printStackTrace(System.out);
        }
        pluginManager.unregister(plugin, null);
        globalScheduler.cancelTasks(plugin);
        asyncScheduler.cancelTasks(plugin);
        servicesManager.unregisterAll(plugin);
        commandMap.getKnownCommands().values().removeIf(c -> c instanceof PluginCommand pc && pc.getPlugin() == plugin);
        pluginManager.callEvent(new PluginDisableEvent(plugin));
    }

    private ReloadableRegistrarEvent<Commands> registrar(Plugin plugin) {
        Commands commands = (label, description, aliases, command) -> {
            String namespace = plugin.getName().toLowerCase(Locale.ROOT);
            Set<String> granted = new HashSet<>();
            List<String> labels = new ArrayList<>();
            labels.add(label);
            labels.addAll(aliases);
            for (String each : labels) {
                String plain = each.toLowerCase(Locale.ROOT);
                commandMap.getKnownCommands().put(namespace + ":" + plain, new PluginCommand(label, namespace + ":" + plain, plugin, command));
                granted.add(namespace + ":" + plain);
                Command held = commandMap.getCommand(plain);
                if (held == null || held instanceof PluginCommand pc && pc.getPlugin() == plugin) {
                    commandMap.getKnownCommands().put(plain, new PluginCommand(label, plain, plugin, command));
                    granted.add(plain);
                }
            }
            return granted;
        };
        return () -> commands;
    }

    // --------------------------------------------------------------------------------- commands

    /** Runs a command line (without the slash) for a sender; false when no command holds the label. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+", -1);
        Command command = commandMap.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (!(command instanceof PluginCommand pc)) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        String[] args = line.trim().contains(" ") ? Arrays.copyOfRange(words, 1, words.length) : new String[0];
        // Paper checks the command's permission and canUse before running it; here execute runs
        // for any sender that reaches a known label.
        BasicCommand executor = pc.executor();
        executor.execute(source(sender), args);
        return true;
    }

    /** The suggestions for a partly typed line, as the client's tab key asks for them. */
    public Collection<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = commandMap.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (!(command instanceof PluginCommand pc)) return List.of();
        return pc.executor().suggest(source(sender), Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * The stack here gives only the sender, while Paper's also carries a location and an executor.
     */
    private static CommandSourceStack source(CommandSender sender) { return () -> sender; }

    // ------------------------------------------------------------------------------------ ticks

    /** One tick: the scheduled tasks, then the console's work; then the rest of the 50 ms. */
    public void runTicks(Runnable consoleWork, java.util.function.BooleanSupplier running) {
        mainThread = Thread.currentThread();
        while (running.getAsBoolean()) {
            long start = System.nanoTime();
            ticks++;
            globalScheduler.tick();
            consoleWork.run();
            synchronized (tickTimes) {
                tickTimes.addLast(System.nanoTime());
                while (tickTimes.size() > 100) tickTimes.removeFirst();
            }
            long spent = (System.nanoTime() - start) / 1_000_000L;
            sleep(Math.max(0, 50 - spent) + lagMillis);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
    }

    // ----------------------------------------------------------------------------------- output

    public static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static final Map<String, List<String[]>> BUTTONS = new ConcurrentHashMap<>();

    /** Prints a message to its receiver and keeps the buttons (label, command) of the latest one that has any. */
    public static void deliver(String receiver, Component message) {
        print("[to " + receiver + "] " + render(message));
        List<String[]> buttons = new ArrayList<>();
        buttons(message, buttons);
        if (!buttons.isEmpty()) BUTTONS.put(receiver.toLowerCase(Locale.ROOT), buttons);
    }

    private static void buttons(Component component, List<String[]> into) {
        ClickEvent click = component.clickEvent();
        if (click != null) into.add(new String[] {PlainTextComponentSerializer.plainText().serialize(component), click.value()});
        for (Component child : component.children()) buttons(child, into);
    }

    /** The command of the button whose label holds the text, in the latest message with buttons the receiver got; or null. */
    public static String button(String receiver, String label) {
        for (String[] button : BUTTONS.getOrDefault(receiver.toLowerCase(Locale.ROOT), List.of())) {
            if (button[0].toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT))) return button[1];
        }
        return null;
    }

    /** Plain text, each clickable part followed by the command it runs in braces. */
    public static String render(Component component) {
        StringBuilder out = new StringBuilder();
        if (component instanceof TextComponent text) out.append(text.content());
        else out.append(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        for (Component child : component.children()) out.append(render(child));
        ClickEvent click = component.clickEvent();
        if (click != null) out.append('{').append(click.value()).append('}');
        return out.toString();
    }

    private static final Map<String, Logger> LOGGERS = new LinkedHashMap<>();

    /** A logger printing [time LEVEL] [name] message to standard output. */
    public static synchronized Logger logger(String name) {
        return LOGGERS.computeIfAbsent(name, key -> {
            Logger logger = Logger.getLogger("standin." + key);
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.INFO);
            logger.addHandler(new Handler() {
                @Override public void publish(LogRecord record) {
                    print("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                            + record.getLevel() + "] [" + key + "] " + record.getMessage());
                    if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
                }
                @Override public void flush() {}
                @Override public void close() {}
            });
            return logger;
        });
    }
}
