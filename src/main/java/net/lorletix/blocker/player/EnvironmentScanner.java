/*
 * Builds an immutable Environment snapshot of one player at a given tick, or Environment.unknown()
 * when the world is missing or the player's chunk is not loaded. scan reads a few block cells
 * around the body (feet, below, chest, head and probes at the hitbox edges) and classifies their
 * materials by Bukkit tag or lowercase enum name. It reads mode, movement flags, potion levels and
 * enchantment levels from the player. Effect and enchantment handles are resolved from the
 * registries by key and cached in two static concurrent maps shared by all calls, so the class
 * needs no instance or setup order.
 */
package net.lorletix.blocker.player;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Reads a {@link Environment} off a {@link org.bukkit.entity.Player}.
 *
 * <p>Uses single block lookups and a few attribute reads. Potion types and enchantments are
 * resolved lazily through the registries and cached by key.
 */
public final class EnvironmentScanner {

    /**
     * Never instantiated; every member is static.
     */
    private EnvironmentScanner() {
    }

    /**
     * Effect types keyed by their minecraft key, such as "speed".
     * ConcurrentHashMap.computeIfAbsent records no mapping when effectType returns null, so an
     * unresolved key is looked up again on each call.
     */
    private static final Map<String, PotionEffectType> EFFECTS = new ConcurrentHashMap<>();

    /**
     * Enchantments keyed the same way, with the same retry on a null lookup.
     */
    private static final Map<String, Enchantment> ENCHANTS = new ConcurrentHashMap<>();

    /**
     * The caller supplies the tick; the wall-clock time is stamped here, so Environment.fresh
     * measures age from the moment of the scan.
     */
    public static Environment scan(Player player, long tick) {
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return Environment.unknown();
        }

        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();

        // Without the chunk loaded there are no block-derived figures to read.
        int chunkX = location.getBlockX() >> 4;
        // Shifting right by 4 divides by the 16-block chunk width, rounding toward negative
        // infinity, so block -1 maps to chunk -1 rather than 0.
        int chunkZ = location.getBlockZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return Environment.unknown();
        }

        // For y = 64.5, feet is block 64, below is 63, chest is floor(66.3) = 66 and head is 67.
        Block feet = world.getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        Block below = feet.getRelative(0, -1, 0);
        Block chest = world.getBlockAt(location.getBlockX(), (int) Math.floor(y + 1.8), location.getBlockZ());
        Block head = chest.getRelative(0, 1, 0);

        boolean onGround = onGroundOf(player);
        // Also counts a solid block up to 0.6 below any corner of the footprint, so a player just
        // off an edge or mid-step still reads as near ground.
        boolean nearGround = onGround || solidUnder(world, x, y, z, 0.6);
        boolean blockedAbove = solid(head) || solid(chest);
        boolean blockedHorizontally = touchingWall(world, x, y, z);

        // Both cells must be occluding and non-passable; for y = 64.5 that is blocks 64 and 65.
        boolean insideBlock = fullBlock(feet) || fullBlock(world.getBlockAt(
                location.getBlockX(), (int) Math.floor(y + 1.0), location.getBlockZ()));

        Material feetType = feet.getType();
        Material belowType = below.getType();

        // Names are also matched, so lava and bubble columns count as liquid alongside water.
        boolean inLiquid = player.isInWater() || liquid(feetType) || liquid(chest.getType());
        boolean onClimbable = climbable(feetType) || climbable(chest.getType());
        boolean inWeb = feetType == Material.COBWEB || chest.getType() == Material.COBWEB;
        boolean onSlime = belowType == Material.SLIME_BLOCK || feetType == Material.SLIME_BLOCK;
        // Matches every coloured bed by suffix, for example "red_bed". A bed is lower than a full
        // block, so a player standing on it has the bed at the feet.
        boolean onBed = name(belowType).endsWith("_bed") || name(feetType).endsWith("_bed");
        // Only the block below is checked, because the player stands on top of ice rather than
        // inside it.
        boolean onIce = ice(belowType);
        boolean onHoney = belowType == Material.HONEY_BLOCK || feetType == Material.HONEY_BLOCK;
        // Matched by name rather than by a Material constant.
        boolean inBubbleColumn = name(feetType).equals("bubble_column") || name(chest.getType()).equals("bubble_column");
        boolean onScaffolding = feetType == Material.SCAFFOLDING || belowType == Material.SCAFFOLDING;
        boolean nearPowderSnow = name(feetType).equals("powder_snow") || name(belowType).equals("powder_snow");

        GameMode mode = player.getGameMode();

        // Arguments are positional and must follow Environment's component order exactly; adding a
        // component means updating both this call and Environment.unknown().
        return new Environment(
                tick,
                System.currentTimeMillis(),

                onGround,
                nearGround,
                blockedAbove,
                blockedHorizontally,
                insideBlock,

                inLiquid,
                onClimbable,
                inWeb,
                onSlime,
                onBed,
                onIce,
                onHoney,
                inBubbleColumn,
                onScaffolding,
                nearPowderSnow,

                player.isFlying(),
                player.getAllowFlight(),
                mode == GameMode.CREATIVE,
                mode == GameMode.SPECTATOR,
                player.isGliding(),
                player.isRiptiding(),
                player.isSwimming(),
                player.isSprinting(),
                player.isSneaking(),
                player.isSleeping(),
                player.getVehicle() != null,
                player.isDead(),

                level(player, "speed"),
                level(player, "slowness"),
                level(player, "jump_boost"),
                level(player, "levitation"),
                level(player, "slow_falling"),
                level(player, "haste"),
                level(player, "mining_fatigue"),
                level(player, "dolphins_grace"),

                enchant(player.getInventory().getBoots(), "depth_strider"),
                enchant(player.getInventory().getBoots(), "soul_speed"),
                enchant(player.getInventory().getItemInMainHand(), "efficiency"),
                enchant(player.getInventory().getHelmet(), "aqua_affinity") > 0,

                x,
                y,
                z,
                player.getFallDistance(),
                player.getPing(),
                world.getName().toLowerCase(Locale.ROOT)
        );
    }

    // ---------------------------------------------------------------------------------------------
    // block reads
    // ---------------------------------------------------------------------------------------------

    private static boolean onGroundOf(Player player) {
        return player.isOnGround();
    }

    /** Probes the four corners of the hitbox footprint below the feet, down to {@code depth} blocks. */
    private static boolean solidUnder(World world, double x, double y, double z, double depth) {
        // dx and dz each take -0.3 and then 0.3 before the next step to 0.9 ends the loop, giving
        // four corner columns.
        double reach = 0.3;
        for (double dx = -reach; dx <= reach; dx += reach * 2) {
            for (double dz = -reach; dz <= reach; dz += reach * 2) {
                // Probes begin 0.1 below the feet and move down in 0.25 steps while not deeper
                // than depth.
                for (double probe = 0.1; probe <= depth; probe += 0.25) {
                    Block block = world.getBlockAt(
                            (int) Math.floor(x + dx),
                            (int) Math.floor(y - probe),
                            (int) Math.floor(z + dz));
                    if (solid(block)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True when a solid block is within 0.35 blocks on any of the four sides, at body height. */
    private static boolean touchingWall(World world, double x, double y, double z) {
        // Checks at roughly waist height: y = 64.5 probes block 65.
        int height = (int) Math.floor(y + 0.9);
        double reach = 0.35;
        // Each probe is 0.35 from the centre, so it only reaches a neighbouring block when the
        // player is within 0.35 of that face: at x = 10.5, x + 0.35 = 10.85 still floors to 10,
        // the player's own column.
        for (int[] direction : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Block block = world.getBlockAt(
                    (int) Math.floor(x + direction[0] * reach),
                    height,
                    (int) Math.floor(z + direction[1] * reach));
            if (solid(block)) {
                return true;
            }
        }
        return false;
    }

    private static boolean solid(Block block) {
        // Air is never solid, which also skips the passability call for it.
        if (block == null || block.getType().isAir()) return false;
        try {
            return !block.isPassable();
        } catch (Throwable ignored) {
            // If the passability call throws, the coarser Material.isSolid flag is used instead.
            return block.getType().isSolid();
        }
    }

    private static boolean fullBlock(Block block) {
        if (block == null) return false;
        Material type = block.getType();
        // Unlike solid, the type must also occlude, so only full cubes count as being inside a
        // block.
        if (type.isAir() || !type.isOccluding()) return false;
        try {
            return !block.isPassable();
        } catch (Throwable ignored) {
            return type.isSolid();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // material classification by name
    // ---------------------------------------------------------------------------------------------

    private static boolean liquid(Material type) {
        String name = name(type);
        // Bubble columns count as liquid too, so inLiquid is true inside one.
        return name.equals("water") || name.equals("lava") || name.equals("bubble_column");
    }

    private static boolean climbable(Material type) {
        try {
            // The tag is tried first; if reading it throws, the name list below decides.
            if (Tag.CLIMBABLE.isTagged(type)) return true;
        } catch (Throwable ignored) {
            // fall through to the name fallback
        }
        String name = name(type);
        return name.equals("ladder")
                || name.equals("vine")
                || name.equals("scaffolding")
                || name.equals("twisting_vines")
                || name.equals("twisting_vines_plant")
                || name.equals("weeping_vines")
                || name.equals("weeping_vines_plant")
                || name.equals("cave_vines")
                || name.equals("cave_vines_plant")
                || name.equals("chain");
    }

    private static boolean ice(Material type) {
        String name = name(type);
        // Only blocks of these exact four names count; any other material is not ice.
        return name.equals("ice") || name.equals("packed_ice") || name.equals("blue_ice") || name.equals("frosted_ice");
    }

    private static String name(Material type) {
        // A null type becomes an empty name, so no comparison in this class matches it.
        return type == null ? "" : type.name().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------------------------------------
    // effects and enchantments
    // ---------------------------------------------------------------------------------------------

    private static int level(Player player, String key) {
        PotionEffectType type = EFFECTS.computeIfAbsent(key, EnvironmentScanner::effectType);
        if (type == null) return 0;
        PotionEffect effect = player.getPotionEffect(type);
        // Bukkit amplifiers start at 0, so amplifier 0 becomes level 1 and no effect becomes 0,
        // matching the Environment field convention.
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    private static PotionEffectType effectType(String key) {
        try {
            // Any failure in the registry lookup yields null, which level treats as no effect.
            return Registry.EFFECT.get(NamespacedKey.minecraft(key));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Public helper: an empty or air item, an unresolved key or a failing level read all give 0.
     */
    public static int enchant(ItemStack item, String key) {
        if (item == null || item.getType().isAir()) return 0;
        Enchantment enchantment = ENCHANTS.computeIfAbsent(key, EnvironmentScanner::enchantType);
        if (enchantment == null) return 0;
        try {
            return item.getEnchantmentLevel(enchantment);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Enchantment enchantType(String key) {
        try {
            return Registry.ENCHANTMENT.get(NamespacedKey.minecraft(key));
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // convenience accessors
    // ---------------------------------------------------------------------------------------------

    /** The item in the given hand; any slot other than the off hand means the main hand. */
    public static ItemStack held(Player player, EquipmentSlot slot) {
        // Every slot other than OFF_HAND, armour slots included, returns the main-hand item.
        return slot == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
    }
}
