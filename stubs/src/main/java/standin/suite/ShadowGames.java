// Stand-in of the ShadowGames plugin (stubs/): its service, as SuiteBridge reaches it, and the console's arena verb.
package standin.suite;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.api.ShadowGamesAPI;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers ShadowGamesAPI; the console puts players in arenas. */
public final class ShadowGames extends JavaPlugin implements ShadowGamesAPI {
    private final Map<UUID, String> arenas = new ConcurrentHashMap<>();

    @Override public void onEnable() {
        getServer().getServicesManager().register(ShadowGamesAPI.class, this, this, ServicePriority.Normal);
    }

    @Override public String version() { return getDescription().getVersion(); }
    @Override public String arenaOf(UUID player) { return arenas.get(player); }

    /** The console's `arena <player> <name|none>`. */
    public void arena(Player player, String arena) {
        if (arena == null) arenas.remove(player.getUniqueId()); else arenas.put(player.getUniqueId(), arena);
        Server.print("[ShadowGames] " + player.getName() + (arena == null ? " is in no arena" : " is in arena " + arena));
    }
}
