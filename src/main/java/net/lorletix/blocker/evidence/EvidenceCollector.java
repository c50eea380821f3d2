/*
 * Builds the ordered map of context stored with a flag, reading live state from a Bukkit Player
 * and, when it is not null, the Tracked data kept for that player. collect is the main entry: it
 * records player state first, then tracked movement, clicks, exemptions and scores, and hands
 * item, effect, block and exemption text to the private helpers; around can also be called on its
 * own. fromEnvironment is the fallback when only an Environment snapshot is left. Keys are fixed
 * lowercase words, and numbers are formatted under Locale.ROOT so stored text does not depend on
 * the server's locale.
 */
package net.lorletix.blocker.evidence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.blocker.exempt.ExemptReason;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/**
 * Gathers the context that is stored with a flag.
 */
public final class EvidenceCollector {

    /**
     * Language-neutral booleans stored in the context.
     */
    public static final String YES = "yes";
    public static final String NO = "no";

    private EvidenceCollector() {
    }

    /**
     * A null player yields an empty map. The LinkedHashMap keeps insertion order, so
     * Evidence.fullText prints context lines in the order they are put here.
     */
    public static Map<String, String> collect(Player player, Tracked data) {
        Map<String, String> out = new LinkedHashMap<>();
        if (player == null) {
            return out;
        }
        // One timestamp is shared by the click rate, the exemptions and the score snapshot, so all
        // three describe the same instant.
        long now = System.currentTimeMillis();

        Location loc = player.getLocation();
        out.put("gamemode", player.getGameMode().name().toLowerCase(Locale.ROOT));

        out.put("ping", player.getPing() + " ms");

        out.put("on-ground", player.isOnGround() ? YES : NO);
        // Locale.ROOT keeps a point as the decimal mark, so a fall distance of 2.04 is stored as
        // "2.0 blocks".
        out.put("fall-distance", String.format(Locale.ROOT, "%.1f blocks", player.getFallDistance()));
        Vector vel = player.getVelocity();
        out.put("velocity", String.format(Locale.ROOT, "x %.3f  y %.3f  z %.3f", vel.getX(), vel.getY(), vel.getZ()));

        if (data != null) {
            MoveSample sample = data.lastMove();
            // The last-move line is skipped when no sample is available.
            if (sample != null) {
                out.put("last-move", String.format(Locale.ROOT,
                        "horizontal %.3f  vertical %.3f  in %d ms",
                        sample.horizontalPerTick(), sample.verticalPerTick(), sample.deltaMillis()));
            }
            out.put("air-ticks", String.valueOf(data.airTicks()));
            out.put("clicks-per-second", String.valueOf(data.clicks().cps(now)));
        }

        out.put("main-hand", describe(player.getInventory().getItemInMainHand()));
        String off = describe(player.getInventory().getItemInOffHand());
        // The off-hand line is written only when something is held there, while main-hand is
        // always written, as "none" when empty.
        if (!off.equals("none")) out.put("off-hand", off);

        String effects = effects(player);
        out.put("effects", effects.isEmpty() ? "none" : effects);
        if (player.isGliding()) out.put("elytra", "open");
        if (player.isRiptiding()) out.put("riptide", "in use");

        if (player.getVehicle() != null) {
            out.put("vehicle", player.getVehicle().getType().name().toLowerCase(Locale.ROOT));
        }

        // Written only when flight is allowed, so a missing key means it is not.
        if (player.getAllowFlight()) out.put("allow-flight", YES);

        // Nearby blocks, movement-relevant ones first.
        out.put("blocks-around", around(loc));

        if (data != null) {
            // Exemptions are read at the shared timestamp, so only those active at that moment are
            // listed.
            List<ExemptReason> exemptions = data.exemptions().allActive(now);
            out.put("exemptions", exemptions.isEmpty() ? "none" : labels(exemptions));

            // Current scores of all checks.
            Map<String, Double> scores = data.score().snapshot(now);
            // With no scores the key is left out. Each score is rounded to a whole number, so 12.6
            // is written as 13.
            if (!scores.isEmpty()) {
                StringBuilder all = new StringBuilder();
                scores.forEach((check, value) -> {
                    if (all.length() > 0) all.append(", ");
                    all.append(check).append(' ').append(String.format(Locale.ROOT, "%.0f", value));
                });
                out.put("other-checks", all.toString());
            }
        }
        return out;
    }

    /**
     * The 3x3x3 blocks around a location, as a count per material, with movement-relevant
     * materials listed first. Blocks in unloaded chunks are skipped.
     */
    public static String around(Location center) {
        // "?" marks a missing location or world, which is kept apart from "unloaded chunk",
        // returned below when every scanned column was unloaded.
        if (center == null || center.getWorld() == null) return "?";
        World world = center.getWorld();
        Map<Material, Integer> counts = new LinkedHashMap<>();
        Set<Material> notable = new LinkedHashSet<>();
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Shifting right by 4 gives the chunk coordinate and rounds toward negative
                    // infinity, so block x -1 falls in chunk -1. Unloaded columns are skipped
                    // rather than loaded.
                    if (!world.isChunkLoaded((cx + dx) >> 4, (cz + dz) >> 4)) continue;
                    Material material = world.getBlockAt(cx + dx, cy + dy, cz + dz).getType();
                    // At most 27 blocks are counted, and materials keep the order they were first
                    // met.
                    counts.merge(material, 1, Integer::sum);
                    if (interesting(material)) notable.add(material);
                }
            }
        }
        if (counts.isEmpty()) return "unloaded chunk";
        StringBuilder out = new StringBuilder();
        // Movement-relevant blocks lead the line.
        for (Material material : notable) {
            if (out.length() > 0) out.append(", ");
            out.append(name(material)).append(" x").append(counts.get(material));
        }
        // Notable materials were already written, so skipping them here lists each material once,
        // for example "water x3, stone x9, air x15".
        for (Map.Entry<Material, Integer> e : counts.entrySet()) {
            if (notable.contains(e.getKey())) continue;
            if (out.length() > 0) out.append(", ");
            out.append(name(e.getKey())).append(" x").append(e.getValue());
        }
        return out.toString();
    }

    /** Blocks whose presence changes what honest movement looks like (vanilla materials only). */
    private static boolean interesting(Material material) {
        // Materials are matched by name text, and the _BED suffix test matches every material
        // whose name ends that way.
        String name = material.name();
        return name.equals("SLIME_BLOCK")
                || name.equals("HONEY_BLOCK")
                || name.equals("BUBBLE_COLUMN")
                || name.equals("SCAFFOLDING")
                || name.equals("COBWEB")
                || name.equals("POWDER_SNOW")
                || name.equals("LADDER")
                || name.equals("VINE")
                || name.equals("TWISTING_VINES")
                || name.equals("WEEPING_VINES")
                || name.equals("CHAIN")
                || name.equals("BLUE_ICE")
                || name.equals("PACKED_ICE")
                || name.equals("ICE")
                || name.equals("SOUL_SAND")
                || name.equals("MAGMA_BLOCK")
                || name.endsWith("_BED")
                || name.equals("WATER")
                || name.equals("LAVA")
                || name.equals("PISTON")
                || name.equals("STICKY_PISTON")
                || name.equals("MOVING_PISTON");
    }

    /** The context that can still be read from an environment snapshot once the player is gone. */
    public static Map<String, String> fromEnvironment(Environment env) {
        // Only ping, ground state and fall distance are taken from the snapshot, plus a note
        // saying where the data came from.
        Map<String, String> out = new LinkedHashMap<>();
        if (env == null) return out;
        out.put("ping", env.ping() + " ms");
        out.put("on-ground", env.onGround() ? YES : NO);
        out.put("fall-distance", String.format(Locale.ROOT, "%.1f blocks", env.fallDistance()));
        out.put("note", "collected from the snapshot: the player was no longer reachable");
        return out;
    }

    private static String name(Material material) {
        return material.name().toLowerCase(Locale.ROOT);
    }

    private static String describe(ItemStack item) {
        // Null or air gives "none", the exact text collect compares against when deciding whether
        // to drop the off-hand.
        if (item == null || item.getType() == Material.AIR) return "none";
        StringBuilder out = new StringBuilder(name(item.getType()));
        // The count is shown only for stacks of more than one item.
        if (item.getAmount() > 1) out.append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasEnchants()) {
            out.append(" [");
            boolean first = true;
            for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
                if (!first) out.append(", ");
                first = false;
                // Uses the key part of the enchantment's namespaced key, giving entries such as
                // "sharpness 5".
                out.append(e.getKey().getKey().getKey()).append(' ').append(e.getValue());
            }
            out.append(']');
        }
        return out.toString();
    }

    private static String effects(Player player) {
        StringBuilder out = new StringBuilder();
        for (PotionEffect e : player.getActivePotionEffects()) {
            if (out.length() > 0) out.append(", ");
            // The amplifier counts from zero, so adding one gives the level: amplifier 1 becomes
            // "speed 2".
            out.append(e.getType().getKey().getKey().toLowerCase(Locale.ROOT))
                    .append(' ').append(e.getAmplifier() + 1);
        }
        // Returns an empty string when no effects are active; collect stores that as "none".
        return out.toString();
    }

    /** The labels of the given exemptions, comma-separated. */
    private static String labels(List<ExemptReason> reasons) {
        StringBuilder out = new StringBuilder();
        for (ExemptReason reason : reasons) {
            if (out.length() > 0) out.append(", ");
            // Labels appear in the order the list gives them.
            out.append(reason.label());
        }
        return out.toString();
    }
}
