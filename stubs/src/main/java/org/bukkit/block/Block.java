// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** One position of a world; its material lives in the world's block map. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isPassable() { return getType().passable(); }
    public boolean isSolid() { return getType().isSolid(); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    /** A tool is preferred when its kind mines the block's tag (pickaxe, axe, shovel, hoe, shears). */
    public boolean isPreferredTool(ItemStack tool) {
        String name = tool == null ? "" : tool.getType().name();
        Material type = getType();
        // Tool tier is ignored here: a wooden pickaxe counts as preferred for obsidian, which the
        // game only drops to a diamond pickaxe or better.
        return name.endsWith("_PICKAXE") && Tag.MINEABLE_PICKAXE.isTagged(type)
                || name.endsWith("_AXE") && Tag.MINEABLE_AXE.isTagged(type)
                || name.endsWith("_SHOVEL") && Tag.MINEABLE_SHOVEL.isTagged(type)
                || name.endsWith("_HOE") && Tag.MINEABLE_HOE.isTagged(type)
                || name.equals("SHEARS") && (Tag.LEAVES.isTagged(type) || Tag.WOOL.isTagged(type) || type == Material.COBWEB)
                || !Tag.NEEDS_STONE_TOOL.isTagged(type) && !Tag.NEEDS_IRON_TOOL.isTagged(type)
                   && !Tag.NEEDS_DIAMOND_TOOL.isTagged(type) && !Tag.MINEABLE_PICKAXE.isTagged(type);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return getType() + "@" + x + "," + y + "," + z; }
}
