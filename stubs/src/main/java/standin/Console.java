// Stand-in of the Paper server (stubs/): the plain host that loads the plugin jar and is driven from its console.
package standin;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/** The console: server commands, and verbs that make the stand-in players act. */
public final class Console {
    /** The stand-in plugins of the suite, enabled by --with or the console's enable verb. */
    static final Map<String, Supplier<JavaPlugin>> STAND_INS = new HashMap<>();
    static { STAND_INS.put(OtherAnticheat.NAME, OtherAnticheat::make); }

    static {
        STAND_INS.put("ShadowBasics", standin.suite.ShadowBasics::new);
        STAND_INS.put("ShadowGames", standin.suite.ShadowGames::new);
        STAND_INS.put("ShadowRegions", standin.suite.ShadowRegions::new);
    }

    private final Server server;
    private final File plugins;
    private final Map<String, Entity> spawned = new HashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private volatile boolean running = true;
    private long waitUntil;

    Console(Server server, File plugins) {
        this.server = server;
        this.plugins = plugins;
        worlds.put("world", server.world());
    }

    boolean running() { return running; }

    /** Called every tick: runs lines until a wait or none are left. */
    void work(BlockingQueue<String> lines) {
        while (running && server.ticks() >= waitUntil && !lines.isEmpty()) {
            String line = lines.poll().stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            Server.print("> " + line);
            try {
                run(line);
            } catch (RuntimeException failure) {
                Server.print("[Server] Console: " + failure);
                failure.printStackTrace(System.out);
            }
        }
    }

    void enableStandIn(String name) {
        Supplier<JavaPlugin> maker = STAND_INS.get(name);
        if (maker == null) {
            Server.print("[Server] No stand-in plugin named " + name + " (known: " + STAND_INS.keySet() + ")");
            return;
        }
        if (server.getPluginManager().isPluginEnabled(name)) {
            Server.print("[Server] " + name + " is already enabled");
            return;
        }
        JavaPlugin plugin = maker.get();
        plugin.init(new PluginDescriptionFile(Map.of("name", name, "version", "1.0", "main", plugin.getClass().getName())),
                new File(plugins, name));
        server.enable(plugin);
    }

    private void run(String line) {
        String[] w = line.split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> stop();
            case "wait" -> waitUntil = server.ticks() + Long.parseLong(w[1]);
            case "join" -> server.join(w[1], w.length > 2 && !w[2].equals("op") ? Locale.forLanguageTag(w[2].replace('_', '-')) : Locale.US,
                    List.of(w).contains("op"));
            case "quit" -> server.quit(player(w[1]), "quit");
            case "op", "deop" -> player(w[1]).setOp(w[0].equals("op"));
            case "perm" -> player(w[1]).setPermission(w[2], w.length > 3 ? Boolean.valueOf(w[3]) : Boolean.TRUE);
            case "as" -> player(w[1]).performCommand(line.split("\\s+", 3)[2].replaceFirst("^/", ""));
            case "complete" -> Server.print("[completions] " + server.complete(w[1].equalsIgnoreCase("console")
                    ? server.getConsoleSender() : player(w[1]), line.split(" ", 3)[2]));
            case "move" -> move(player(w[1]), w);
            case "swing" -> packet(player(w[1]), new ServerboundSwingPacket());
            case "dig" -> dig(player(w[1]), block(w, 2));
            case "abort" -> action(player(w[1]), ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, block(w, 2));
            case "break" -> breakBlock(player(w[1]), block(w, 2));
            case "place" -> place(player(w[1]), w);
            case "use" -> use(player(w[1]), block(w, 2));
            case "hit" -> hit(player(w[1]), entity(w[2]));
            case "spawn" -> spawn(w);
            case "block" -> block(w, 1).setType(material(w[4]));
            case "gamemode" -> gamemode(player(w[1]), GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "fly" -> fly(player(w[1]), on(w[2]));
            case "effect" -> effect(player(w[1]), w);
            case "item" -> item(player(w[1]), w);
            case "ping" -> player(w[1]).setPing(Integer.parseInt(w[2]));
            case "teleport" -> player(w[1]).teleport(new Location(player(w[1]).getWorld(), d(w[2]), d(w[3]), d(w[4])),
                    w.length > 5 ? PlayerTeleportEvent.TeleportCause.valueOf(w[5].toUpperCase(Locale.ROOT)) : PlayerTeleportEvent.TeleportCause.PLUGIN);
            case "velocity" -> velocity(player(w[1]), new Vector(d(w[2]), d(w[3]), d(w[4])));
            case "explode" -> call(new EntityExplodeEvent(spawnAt(EntityType.valueOf("ARMOR_STAND"), at(w, 1)), at(w, 1)));
            case "piston" -> call(new BlockPistonExtendEvent(block(w, 1)));
            case "glide" -> glide(player(w[1]), on(w[2]));
            case "riptide" -> riptide(player(w[1]));
            case "mount" -> mount(player(w[1]), entity(w[2]));
            case "dismount" -> dismount(player(w[1]));
            case "respawn" -> respawn(player(w[1]));
            case "world" -> changeWorld(player(w[1]), w[2]);
            case "sneak" -> player(w[1]).setSneaking(on(w[2]));
            case "sprint" -> player(w[1]).setSprinting(on(w[2]));
            case "lag" -> server.lag(Long.parseLong(w[1]));
            case "skip" -> skip(Long.parseLong(w[1]));
            case "tps" -> Server.print("[Server] TPS " + String.format(Locale.ROOT, "%.1f", server.getTPS()[0]));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
            case "screen" -> screen(player(w[1]));
            case "close" -> player(w[1]).closeInventory();
            case "where" -> Server.print("[Server] " + w[1] + " at " + player(w[1]).getLocation());
            case "plugins" -> Server.print("[Server] Plugins: " + String.join(", ", java.util.Arrays.stream(server.getPluginManager().getPlugins())
                    .map(p -> p.getName() + (p.isEnabled() ? "" : " (disabled)")).sorted().toList()));
            case "enable" -> enableStandIn(w[1]);
            case "arena" -> ((standin.suite.ShadowGames) standIn("ShadowGames")).arena(player(w[1]),
                    w[2].equalsIgnoreCase("none") ? null : w[2]);
            case "region" -> ((standin.suite.ShadowRegions) standIn("ShadowRegions")).region(w[1],
                    Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                    Integer.parseInt(w[5]), Integer.parseInt(w[6]), Integer.parseInt(w[7]));
            case "press" -> press(w);
            case "disable" -> server.disable((JavaPlugin) server.getPluginManager().getPlugin(w[1]));
            case "reload" -> reload();
            default -> server.dispatchCommand(server.getConsoleSender(), line.replaceFirst("^/", ""));
        }
    }

    private void stop() {
        List<JavaPlugin> all = java.util.Arrays.stream(server.getPluginManager().getPlugins())
                .map(p -> (JavaPlugin) p).toList();
        for (Player player : server.getOnlinePlayers()) server.quit(player, "server stopping");
        for (JavaPlugin plugin : all) server.disable(plugin);
        running = false;
    }

    /** Disables every plugin and loads and enables the jars again; the players stay online. */
    private void reload() {
        List<JavaPlugin> standIns = new java.util.ArrayList<>();
        for (org.bukkit.plugin.Plugin plugin : server.getPluginManager().getPlugins()) {
            server.disable((JavaPlugin) plugin);
            server.getPluginManager().remove(plugin);
            if (STAND_INS.containsKey(plugin.getName())) standIns.add((JavaPlugin) plugin);
        }
        try {
            for (JavaPlugin plugin : standIns) enableStandIn(plugin.getName());
            for (JavaPlugin plugin : Main.load(plugins)) server.enable(plugin);
        } catch (Exception failure) {
            Server.print("[Server] Reload failed: " + failure);
        }
    }

    // ------------------------------------------------------------------------------- the verbs

    /** move name x y z [yaw pitch] [ground|air]: a movement packet into the player's channel. */
    private void move(Player player, String[] w) {
        Location from = player.getLocation();
        double x = d(w[2]), y = d(w[3]), z = d(w[4]);
        boolean rotates = w.length > 6 && !w[5].matches("ground|air");
        float yaw = rotates ? (float) d(w[5]) : from.getYaw(), pitch = rotates ? (float) d(w[6]) : from.getPitch();
        String last = w[w.length - 1];
        boolean ground = last.equals("ground") || !last.equals("air") && standsOn(player.getWorld(), x, y, z);
        boolean moves = x != from.getX() || y != from.getY() || z != from.getZ() || Double.isNaN(x + y + z);
        Object packet = moves && rotates ? new ServerboundMovePlayerPacket.PosRot(x, y, z, yaw, pitch, ground)
                : moves ? new ServerboundMovePlayerPacket.Pos(x, y, z, ground)
                : rotates ? new ServerboundMovePlayerPacket.Rot(yaw, pitch, ground)
                : new ServerboundMovePlayerPacket.StatusOnly(ground);
        packet(player, packet);
    }

    private static boolean standsOn(World world, double x, double y, double z) {
        double fraction = y - Math.floor(y);
        return fraction < 0.001 && world.typeAt((int) Math.floor(x), (int) Math.floor(y) - 1, (int) Math.floor(z)).isSolid();
    }

    private static void packet(Player player, Object packet) {
        ((EmbeddedChannel) player.getHandle().connection.connection.channel).writeInbound(packet);
    }

    private static void action(Player player, ServerboundPlayerActionPacket.Action action, Block block) {
        packet(player, new ServerboundPlayerActionPacket(action, block.getX(), block.getY(), block.getZ()));
    }

    /** The start of digging: the start packet and BlockDamageEvent. */
    private void dig(Player player, Block block) {
        action(player, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, block);
        call(new BlockDamageEvent(block, player, player.getInventory().getItemInMainHand(), false));
    }

    /** The end of digging: the stop packet and BlockBreakEvent; the block goes unless cancelled. */
    private void breakBlock(Player player, Block block) {
        action(player, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, block);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        // Only the block's type changes on an uncancelled break; no items drop, whereas the game
        // drops the block's items unless the event turns drops off.
        if (call(event)) block.setType(Material.AIR);
    }

    /** place name x y z material [against x y z] (default against: the block below). */
    private void place(Player player, String[] w) {
        Block block = block(w, 2);
        Block against = w.length > 9 ? block(w, 7) : block.getRelative(BlockFace.DOWN);
        Material type = material(w[5]);
        Material before = block.getType();
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, against, new ItemStack(type), player);
        if (!call(event)) block.setType(before);
    }

    private void use(Player player, Block block) {
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(),
                block, BlockFace.UP, EquipmentSlot.HAND));
    }

    /** An attack: the interact and swing packets, then the damage event. */
    private void hit(Player attacker, Entity target) {
        packet(attacker, new ServerboundInteractPacket(target.getUniqueId()));
        packet(attacker, new ServerboundSwingPacket());
        // Every hit deals a fixed 1.0 damage, where the game works the damage out from the held
        // item, effects and enchantments.
        call(new EntityDamageByEntityEvent(target, attacker, 1.0));
    }

    private void spawn(String[] w) {
        EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
        Entity entity = spawnAt(type, at(w, 2));
        String name = type.name().toLowerCase(Locale.ROOT) + (spawned.size() + 1);
        spawned.put(name, entity);
        Server.print("[Server] Spawned " + name + " at " + entity.getLocation());
    }

    private Entity spawnAt(EntityType type, Location where) {
        Entity entity = type == EntityType.ARROW || type == EntityType.TRIDENT
                ? new org.bukkit.entity.Projectile(UUID.randomUUID(), type, where)
                : new LivingEntity(UUID.randomUUID(), type, where);
        server.entities().put(entity.getUniqueId(), entity);
        return entity;
    }

    private void gamemode(Player player, GameMode mode) {
        if (call(new PlayerGameModeChangeEvent(player, mode))) player.setGameMode(mode);
    }

    private void fly(Player player, boolean on) {
        player.setAllowFlight(on);
        if (call(new PlayerToggleFlightEvent(player, on))) player.setFlying(on);
    }

    /** effect name type amplifier [seconds], or effect name type clear. */
    private void effect(Player player, String[] w) {
        var type = Registry.EFFECT.get(NamespacedKey.minecraft(w[2].toLowerCase(Locale.ROOT)));
        boolean clear = w[3].equals("clear");
        PotionEffect effect = clear ? null : new PotionEffect(type, 20 * (w.length > 4 ? Integer.parseInt(w[4]) : 30), Integer.parseInt(w[3]));
        if (!call(new EntityPotionEffectEvent(player, type, effect))) return;
        if (clear) player.removePotionEffect(type); else player.addPotionEffect(effect);
    }

    /** item name material [slot] [enchant:level ...]; slot: hand, off_hand, head, chest, legs, feet. */
    private void item(Player player, String[] w) {
        ItemStack item = new ItemStack(material(w[2]));
        EquipmentSlot slot = EquipmentSlot.HAND;
        for (int i = 3; i < w.length; i++) {
            if (w[i].contains(":")) {
                String[] pair = w[i].split(":");
                ItemMeta meta = item.getItemMeta();
                meta.addEnchant(Registry.ENCHANTMENT.get(NamespacedKey.minecraft(pair[0])), Integer.parseInt(pair[1]), true);
                item.setItemMeta(meta);
            } else {
                slot = EquipmentSlot.valueOf(w[i].toUpperCase(Locale.ROOT));
            }
        }
        player.getInventory().setItem(slot, item);
    }

    private void velocity(Player player, Vector velocity) {
        PlayerVelocityEvent event = new PlayerVelocityEvent(player, velocity);
        if (call(event)) player.setVelocity(event.getVelocity());
    }

    private void glide(Player player, boolean on) {
        if (call(new EntityToggleGlideEvent(player, on))) player.setGliding(on);
    }

    private void riptide(Player player) {
        player.setRiptiding(true);
        call(new PlayerRiptideEvent(player));
    }

    private void mount(Player player, Entity vehicle) {
        if (call(new VehicleEnterEvent(vehicle, player))) player.setVehicle(vehicle);
    }

    private void dismount(Player player) {
        Entity vehicle = player.getVehicle();
        if (vehicle != null && call(new VehicleExitEvent(vehicle, player))) player.setVehicle(null);
    }

    private void respawn(Player player) {
        // The player is moved to the world spawn before the event fires, so a respawn location set
        // by a listener is ignored, unlike the game, which respawns the player there.
        player.moveTo(player.getWorld().getSpawnLocation());
        call(new PlayerRespawnEvent(player));
    }

    private void changeWorld(Player player, String name) {
        World from = player.getWorld();
        World to = worlds.computeIfAbsent(name, World::new);
        player.moveTo(to.getSpawnLocation());
        call(new PlayerChangedWorldEvent(player, from));
    }

    /** A click on a slot of the open screen: InventoryClickEvent. */
    private void click(Player player, int slot) {
        Inventory open = player.openScreen();
        if (open == null) {
            Server.print("[Server] " + player.getName() + " has no screen open");
            return;
        }
        boolean done = call(new InventoryClickEvent(open, player, slot, slot < open.getSize() ? open : null));
        // An uncancelled click on the screen picks its item up, as the game does.
        if (done && slot < open.getSize() && open.getItem(slot) != null) {
            Server.print("[Server] " + player.getName() + " took " + open.getItem(slot).getType() + " from slot " + slot);
            open.setItem(slot, null);
        }
    }

    /** Prints the open screen: title, then each filled slot with its name and lore. */
    private void screen(Player player) {
        Inventory open = player.openScreen();
        if (open == null) {
            Server.print("[Server] " + player.getName() + " has no screen open");
            return;
        }
        Server.print("[screen " + player.getName() + "] " + Server.render(open.title()) + " (" + open.getSize() + " slots)");
        for (int slot = 0; slot < open.getSize(); slot++) {
            ItemStack item = open.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            ItemMeta meta = item.getItemMeta();
            Component name = meta == null ? null : meta.displayName();
            if (name == null || Server.render(name).isBlank()) continue;
            StringBuilder line = new StringBuilder("  [" + slot + "] " + item.getType() + " " + Server.render(name));
            if (meta.lore() != null) for (Component lore : meta.lore()) line.append(" | ").append(Server.render(lore));
            Server.print(line.toString());
        }
    }

    /** skip minutes: the async timers due within that time run once now (an hourly clean-up, a periodic write). */
    private void skip(long minutes) {
        try {
            server.getAsyncScheduler().skip(minutes * 60_000L);
        } catch (Exception failure) {
            Server.print("[Server] skip failed: " + failure);
        }
    }

    // ----------------------------------------------------------------------------------- helpers

    /** Fires the event; true when it was not cancelled. */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return !(event instanceof org.bukkit.event.Cancellable c) || !c.isCancelled();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player online named " + name);
        return player;
    }

    /** press name|console label [receiver]: a click on a chat button, as the client runs its command. */
    private void press(String[] w) {
        org.bukkit.command.CommandSender presser = w[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(w[1]);
        String receiver = w.length > 3 ? w[3] : presser.getName();
        String command = Server.button(receiver, w[2]);
        if (command == null) {
            Server.print("[Server] " + receiver + " got no button " + w[2]);
            return;
        }
        server.dispatchCommand(presser, command.replaceFirst("^/", ""));
    }

    private org.bukkit.plugin.Plugin standIn(String name) {
        org.bukkit.plugin.Plugin plugin = server.getPluginManager().getPlugin(name);
        if (plugin == null || !plugin.isEnabled()) throw new IllegalArgumentException(name + " is not enabled (enable " + name + ")");
        return plugin;
    }

    private Entity entity(String name) {
        Entity entity = spawned.get(name.toLowerCase(Locale.ROOT));
        return entity != null ? entity : player(name);
    }

    private Block block(String[] w, int from) {
        return server.world().getBlockAt((int) Math.floor(d(w[from])), (int) Math.floor(d(w[from + 1])), (int) Math.floor(d(w[from + 2])));
    }

    private Location at(String[] w, int from) {
        return new Location(server.world(), d(w[from]), d(w[from + 1]), d(w[from + 2]));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    private static boolean on(String word) { return word.equalsIgnoreCase("on") || word.equalsIgnoreCase("true"); }
    private static double d(String number) { return Double.parseDouble(number); }
}
