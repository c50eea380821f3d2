// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit;

import java.util.Locale;

/**
 * The materials the plugin and the stand-in use. Flags: S solid, O occluding, P passable
 * (no collision), I item only (not a block). Hardness as in the game; -1 unbreakable.
 */
public enum Material {
    AIR(0, "P"), CAVE_AIR(0, "P"), WATER(100, "P"), LAVA(100, "P"), BUBBLE_COLUMN(0, "P"),
    STONE(1.5F, "SO"), COBBLESTONE(2, "SO"), DIRT(0.5F, "SO"), GRASS_BLOCK(0.6F, "SO"), SAND(0.5F, "SO"),
    GRAVEL(0.6F, "SO"), OAK_LOG(2, "SO"), OAK_PLANKS(2, "SO"), OAK_LEAVES(0.2F, "S"), WHITE_WOOL(0.8F, "SO"),
    GLASS(0.3F, "S"), OBSIDIAN(50, "SO"), BEDROCK(-1, "SO"), IRON_ORE(3, "SO"), DIAMOND_ORE(3, "SO"),
    ICE(0.5F, "SO"), PACKED_ICE(0.5F, "SO"), BLUE_ICE(2.8F, "SO"), SLIME_BLOCK(0, "S"), HONEY_BLOCK(0, "S"),
    TNT(0, "SO"), PISTON(1.5F, "S"), RED_BED(0.2F, "S"), IRON_BARS(5, "S"), CHAIN(5, "S"),
    LIME_CONCRETE(1.8F, "SO"), YELLOW_CONCRETE(1.8F, "SO"), RED_CONCRETE(1.8F, "SO"),
    GRAY_STAINED_GLASS_PANE(0.3F, "S"), PLAYER_HEAD(1, "S"), REDSTONE_TORCH(0, "P"), TORCH(0, "P"),
    LADDER(0.4F, "P"), VINE(0.2F, "P"), SCAFFOLDING(0, "S"), COBWEB(4, "P"), SHORT_GRASS(0, "P"),
    FEATHER(0, "I"), ARROW(0, "I"), ENDER_PEARL(0, "I"), WATER_BUCKET(0, "I"), GRAY_DYE(0, "I"), LIME_DYE(0, "I"),
    PAPER(0, "I"), BOOK(0, "I"), COMPASS(0, "I"), CLOCK(0, "I"), BARRIER(-1, "SO"), STICK(0, "I"),
    WOODEN_SWORD(0, "I"), STONE_SWORD(0, "I"), IRON_SWORD(0, "I"), DIAMOND_SWORD(0, "I"),
    WOODEN_PICKAXE(0, "I"), STONE_PICKAXE(0, "I"), IRON_PICKAXE(0, "I"), DIAMOND_PICKAXE(0, "I"), NETHERITE_PICKAXE(0, "I"),
    GOLDEN_PICKAXE(0, "I"), IRON_AXE(0, "I"), DIAMOND_AXE(0, "I"), IRON_SHOVEL(0, "I"), DIAMOND_SHOVEL(0, "I"),
    IRON_HOE(0, "I"), SHEARS(0, "I"), ELYTRA(0, "I"), TRIDENT(0, "I"), SHIELD(0, "I"), BOW(0, "I"),
    IRON_HELMET(0, "I"), IRON_CHESTPLATE(0, "I"), IRON_LEGGINGS(0, "I"), IRON_BOOTS(0, "I"), DIAMOND_BOOTS(0, "I");

    private final float hardness;
    private final String flags;

    Material(float hardness, String flags) { this.hardness = hardness; this.flags = flags; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR; }
    public boolean isBlock() { return !flags.contains("I"); }
    public boolean isItem() { return !isAir(); }
    public boolean isSolid() { return flags.contains("S"); }
    public boolean isOccluding() { return flags.contains("O"); }
    public float getHardness() { return hardness; }
    /** Whether a body passes through it (the stand-in's own reading of the flags). */
    public boolean passable() { return !isSolid(); }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String plain = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
