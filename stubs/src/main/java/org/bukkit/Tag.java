// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit;

import java.util.Set;

import static org.bukkit.Material.*;

public final class Tag<T> {
    /**
     * Each tag holds only the few materials this stub defines, far fewer than the game's tags of
     * the same names.
     */
    public static final Tag<Material> CLIMBABLE = new Tag<>(Set.of(LADDER, VINE, SCAFFOLDING));
    public static final Tag<Material> LEAVES = new Tag<>(Set.of(OAK_LEAVES));
    public static final Tag<Material> WOOL = new Tag<>(Set.of(WHITE_WOOL));
    public static final Tag<Material> MINEABLE_PICKAXE = new Tag<>(Set.of(STONE, COBBLESTONE, OBSIDIAN, IRON_ORE,
            DIAMOND_ORE, ICE, PACKED_ICE, BLUE_ICE, IRON_BARS, CHAIN, LIME_CONCRETE, YELLOW_CONCRETE, RED_CONCRETE, PISTON));
    public static final Tag<Material> MINEABLE_AXE = new Tag<>(Set.of(OAK_LOG, OAK_PLANKS, LADDER, SCAFFOLDING));
    public static final Tag<Material> MINEABLE_SHOVEL = new Tag<>(Set.of(DIRT, GRASS_BLOCK, SAND, GRAVEL));
    public static final Tag<Material> MINEABLE_HOE = new Tag<>(Set.of(OAK_LEAVES, HONEY_BLOCK));
    public static final Tag<Material> NEEDS_STONE_TOOL = new Tag<>(Set.of(IRON_ORE, IRON_BARS, CHAIN));
    public static final Tag<Material> NEEDS_IRON_TOOL = new Tag<>(Set.of(DIAMOND_ORE));
    public static final Tag<Material> NEEDS_DIAMOND_TOOL = new Tag<>(Set.of(OBSIDIAN));

    private final Set<T> values;

    private Tag(Set<T> values) { this.values = values; }

    public boolean isTagged(T value) { return values.contains(value); }
    public Set<T> getValues() { return values; }
}
