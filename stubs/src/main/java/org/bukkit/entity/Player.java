// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;

/** A stand-in player: what it receives is printed with its name. */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final ServerPlayer handle;
    private Locale locale;
    private int ping = 30;
    private boolean op;
    private boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean flying;
    private boolean allowFlight;
    private boolean sneaking;
    private boolean sprinting;
    private float fallDistance;

    public Player(String name, Locale locale, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), EntityType.PLAYER, location);
        this.name = name;
        this.locale = locale;
        this.handle = new ServerPlayer(this);
    }

    @Override public String getName() { return name; }
    public Locale locale() { return locale; }
    public int getPing() { return ping; }
    public void setPing(int ping) { this.ping = ping; }
    /**
     * Always loopback, on port 50000 plus the name's hash modulo 10000 (50000 to 59999); Paper
     * gives the client's real address.
     */
    public InetSocketAddress getAddress() { return new InetSocketAddress("127.0.0.1", 50000 + Math.abs(name.hashCode() % 10000)); }
    /** The server-side player, as Paper's CraftPlayer hands it out. */
    public ServerPlayer getHandle() { return handle; }

    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node); else permissions.put(node, value);
    }
    /** The nodes that a loaded plugin.yml declares with default: false. */
    public static final Set<String> DEFAULT_FALSE = ConcurrentHashMap.newKeySet();
    /** A node set on the player wins; else an op holds every node but a default: false one; else none. */
    @Override public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        // An unset node depends only on op, so a plugin.yml node with default: true is still
        // denied to a non-op; Bukkit also applies true and not op defaults and child nodes.
        return set != null ? set : op && !DEFAULT_FALSE.contains(permission);
    }

    @Override public void sendMessage(Component message) { Server.deliver(name, message); }
    public void playSound(Location where, Sound sound, float volume, float pitch) {}

    /** Runs a command line (without the slash) as this player. */
    public boolean performCommand(String line) { return Server.get().dispatchCommand(this, line); }

    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void kick(Component reason) { Server.get().quit(this, "kicked: " + Server.render(reason)); }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { this.allowFlight = allow; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { this.fallDistance = distance; }
    /**
     * Swimming and gliding keep the standing sizes here; Paper uses a 0.6 tall pose for them.
     */
    @Override public double height() { return sneaking ? 1.5 : 1.8; }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }

    /** Fires PlayerTeleportEvent; unless cancelled, the player is placed at the target. */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        org.bukkit.Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        moveTo(event.getTo());
        setFallDistance(0);
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        // The future is already complete on return; Paper's can finish later, once chunks load.
        return CompletableFuture.completedFuture(teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN));
    }

    @Override public String toString() { return "Player(" + name + ")"; }
}
