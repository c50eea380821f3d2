// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A flat world: stone up to y = 63, air above, and a map of the blocks set over that. */
public class World {
    public static final int FLOOR_TOP = 63;

    private final String name;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new java.util.concurrent.CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    /** The world's age in ticks: the server's tick count. */
    public long getFullTime() { return Server.get().ticks(); }
    /**
     * Every chunk reads as loaded here, unlike a real server.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location location) { return location.getBlock(); }
    public Location getSpawnLocation() { return new Location(this, 0.5, FLOOR_TOP + 1, 0.5); }

    public Material typeAt(int x, int y, int z) {
        Material set = blocks.get(key(x, y, z));
        if (set != null) return set;
        return y <= FLOOR_TOP && y >= 0 ? Material.STONE : Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) { blocks.put(key(x, y, z), type); }

    public List<Entity> getEntities() { return entities; }
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player p) players.add(p);
        return players;
    }

    /** Walks the ray in small steps and gives the first block that stops it. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        Vector step = direction.clone().normalize().multiply(0.05);
        Vector at = start.toVector();
        Block last = null;
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05, at.add(step)) {
            Block block = getBlockAt((int) Math.floor(at.getX()), (int) Math.floor(at.getY()), (int) Math.floor(at.getZ()));
            if (block.equals(last)) continue;
            last = block;
            Material type = block.getType();
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            if (type.isAir() || fluid && fluids == FluidCollisionMode.NEVER || ignorePassable && type.passable() && !fluid) continue;
            // The face is always SELF and the position is the 0.05 step point that entered the
            // block, where Bukkit reports the face crossed and the exact intersection; SOURCE_ONLY
            // stops on fluids just as ALWAYS does.
            return new RayTraceResult(at.clone(), block, BlockFace.SELF, null);
        }
        return null;
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
