// Stand-in of the ShadowRegions plugin (stubs/): its service, as SuiteBridge reaches it, and the console's region verb.
package standin.suite;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.regions.api.ShadowRegionsAPI;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers ShadowRegionsAPI; the console defines cuboid regions. */
public final class ShadowRegions extends JavaPlugin implements ShadowRegionsAPI {
    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    @Override public void onEnable() {
        getServer().getServicesManager().register(ShadowRegionsAPI.class, this, this, ServicePriority.Normal);
    }

    @Override public String version() { return getDescription().getVersion(); }

    @Override public List<Region> regionsAt(Location where) {
        return regions.values().stream().filter(region -> region.contains(where)).toList();
    }

    /** The console's `region <name> x1 y1 z1 x2 y2 z2`: two opposite corners, replacing a region of that name. */
    public void region(String name, int x1, int y1, int z1, int x2, int y2, int z2) {
        regions.put(name, new Region(name, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)));
        Server.print("[ShadowRegions] Region " + regions.get(name));
    }
}
