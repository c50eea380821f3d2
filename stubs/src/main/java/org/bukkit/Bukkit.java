// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/** Static doors to the one server. */
public final class Bukkit {
    private Bukkit() {}

    public static Server getServer() { return Server.get(); }
    public static String getName() { return Server.get().getName(); }
    public static String getVersion() { return Server.get().getVersion(); }
    public static String getBukkitVersion() { return Server.get().getBukkitVersion(); }
    public static String getMinecraftVersion() { return Server.get().getMinecraftVersion(); }
    public static boolean getOnlineMode() { return Server.get().getOnlineMode(); }
    public static PluginManager getPluginManager() { return Server.get().getPluginManager(); }
    public static ServicesManager getServicesManager() { return Server.get().getServicesManager(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return Server.get().getGlobalRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return Server.get().getAsyncScheduler(); }
    public static CommandMap getCommandMap() { return Server.get().getCommandMap(); }
    public static ConsoleCommandSender getConsoleSender() { return Server.get().getConsoleSender(); }
    public static Collection<? extends Player> getOnlinePlayers() { return Server.get().getOnlinePlayers(); }
    public static Player getPlayer(String name) { return Server.get().getPlayer(name); }
    public static Player getPlayer(UUID id) { return Server.get().getPlayer(id); }
    public static Player getPlayerExact(String name) { return Server.get().getPlayerExact(name); }
    public static boolean isPrimaryThread() { return Server.get().isPrimaryThread(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return Server.get().dispatchCommand(sender, line); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }

    /** Online players, else a player known by that name (the stand-in remembers no one else). */
    public static OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : offline(name);
    }

    /**
     * In this stub, only online players count as cached. Paper's method also finds offline players
     * held in the server's user cache.
     */
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return getPlayerExact(name); }

    private static OfflinePlayer offline(String name) {
        // The UUID is always the offline-mode one built from the name, even when getOnlineMode is
        // true. Paper in online mode looks up the account's real id.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
        };
    }
}
