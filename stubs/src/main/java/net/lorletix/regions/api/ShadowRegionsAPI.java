// Stand-in of the ShadowRegions service (stubs/): the members SuiteBridge calls, written from its calls.
package net.lorletix.regions.api;

import java.util.List;

import org.bukkit.Location;

/** ShadowRegions' service: the version and the regions at a location. */
public interface ShadowRegionsAPI {
    String version();

    List<Region> regionsAt(Location where);

    /** A cuboid region, block coordinates inclusive. */
    record Region(String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public boolean contains(Location where) {
            int x = where.getBlockX(), y = where.getBlockY(), z = where.getBlockZ();
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }
}
