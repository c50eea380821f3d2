/*
 * Measures block breaks, block placements and right-clicks on blocks by tracked players and runs
 * the interaction checks on them. sample builds the shared geometry: eye, look, block centre,
 * distance and visibility. Each handler adds its own values: breaks carry dig time, expected break
 * time and breaks in the current tick, while places and uses pass -1, -1 and 0. run gives the
 * sample to each interaction check the engine lets run and submits the result. When no packet
 * layer is available, onDamage records the dig start that digDuration falls back on.
 */
package net.lorletix.blocker.listener;

import java.util.Locale;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.check.InteractionCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.check.interaction.BreakSpeed;
import net.lorletix.blocker.check.interaction.InteractionSample;
import net.lorletix.blocker.check.interaction.ToolSpeed;
import net.lorletix.blocker.packet.PacketProcessor;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.EnvironmentScanner;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class InteractionListener implements Listener {

    private final BlockerCore core;

    public InteractionListener(BlockerCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(BlockDamageEvent event) {
        // With packets available the packet processor supplies dig timing, so this Bukkit fallback
        // is skipped.
        if (core.packets().available()) {
            return;
        }
        Tracked data = core.players().of(event.getPlayer());
        if (data == null) {
            return;
        }
        // putIfAbsent keeps the earliest start if damage fires again before the block breaks.
        data.digStart().putIfAbsent(PacketProcessor.DIG_START_KEY, System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Tracked data = core.players().of(player);
        if (data == null || data.exemptByPermission()) {
            return;
        }
        Block block = event.getBlock();
        long now = System.currentTimeMillis();
        long digMillis = digDuration(data, now);
        long expected = expectedMillis(player, block, data.environment());
        // Keyed by full world time, so this is the count of breaks made within the current tick.
        int inTick = data.countBreak(player.getWorld().getFullTime());
        run(data, sample(player, block, InteractionSample.Kind.BREAK,
                digMillis, expected, inTick, true, now));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Tracked data = core.players().of(player);
        if (data == null || data.exemptByPermission()) {
            return;
        }
        Block against = event.getBlockAgainst();
        // A null or air block against counts as unsupported placement.
        boolean supported = against != null && !against.getType().isAir();
        run(data, sample(player, event.getBlockPlaced(), InteractionSample.Kind.PLACE,
                -1L, -1L, 0, supported, System.currentTimeMillis()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        Player player = event.getPlayer();
        Tracked data = core.players().of(player);
        if (data == null || data.exemptByPermission()) {
            return;
        }
        run(data, sample(player, block, InteractionSample.Kind.USE,
                -1L, -1L, 0, true, System.currentTimeMillis()));
    }

    private InteractionSample sample(
            Player player, Block block, InteractionSample.Kind kind,
            long digMillis, long expected, int inTick,
            boolean supported, long now) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        // Offset by half a block in each axis to aim at the block's centre rather than its corner.
        Location centre = block.getLocation().add(0.5, 0.5, 0.5);
        double distance = eye.distance(centre);
        boolean visible = visible(eye, look, centre, distance, block);

        return new InteractionSample(kind,
                block.getType().name().toLowerCase(Locale.ROOT),
                eye.getX(), eye.getY(), eye.getZ(),
                look.getX(), look.getY(), look.getZ(),
                centre.getX(), centre.getY(), centre.getZ(),
                distance, visible, supported,
                inTick, digMillis, expected,
                player.getGameMode() == GameMode.CREATIVE,
                player.getPing(), now);
    }

    private void run(Tracked data, InteractionSample sample) {
        // The world comes from the environment snapshot, unlike the combat listener, which reads
        // the live world name.
        String world = data.environment().world();
        for (InteractionCheck check : core.checks().interaction()) {
            if (!core.engine().shouldRun(data, check, world, sample.time())) {
                continue;
            }
            Violation violation;
            try {
                violation = check.inspect(data, sample);
            } catch (Throwable throwable) {
                core.errors().note("check " + check.id(), "exception while inspecting: " + throwable);
                continue;
            }
            core.engine().submit(data, check, violation);
        }
    }

    /**
     * A packet-measured duration wins; otherwise the elapsed time since a recorded start is used.
     * Both entries are removed so each serves one break only. Example: start 1000, now 1350 gives
     * 350; a clock going backwards gives 0; no entry gives -1.
     */
    private long digDuration(Tracked data, long now) {
        Long fromPackets = data.digStart().remove(PacketProcessor.DIG_DURATION_KEY);
        if (fromPackets != null) {
            return fromPackets;
        }
        Long started = data.digStart().remove(PacketProcessor.DIG_START_KEY);
        if (started == null) {
            return -1L;
        }
        return Math.max(0L, now - started);
    }

    private long expectedMillis(Player player, Block block, Environment env) {
        try {
            double hardness = ToolSpeed.hardness(block);
            // Negative hardness, like any exception below, yields -1, meaning no expected time for
            // the checks.
            if (hardness < 0) {
                return -1L; // unbreakable
            }
            ItemStack tool = player.getInventory().getItemInMainHand();
            double speed = ToolSpeed.of(tool, block);
            boolean harvest = ToolSpeed.canHarvest(tool, block);
            // Read from the tool in hand now, since the snapshot may predate a tool switch.
            int efficiency = EnvironmentScanner.enchant(tool, "efficiency");
            // Water is read live from the player while the other effects come from the snapshot.
            double damage = BreakSpeed.damagePerTick(
                    hardness, speed, harvest, efficiency,
                    env.hasteLevel(), env.miningFatigueLevel(),
                    player.isInWater(), env.aquaAffinity(), env.onGround());
            return BreakSpeed.millisToBreak(damage);
        } catch (Throwable throwable) {
            return -1L;
        }
    }

    /**
     * Within half a block counts as visible; any exception also counts as visible.
     */
    private boolean visible(Location eye, Vector look, Location centre, double distance, Block target) {
        try {
            if (distance < 0.5) {
                return true;
            }
            Vector direction = centre.toVector().subtract(eye.toVector()).normalize();
            // The ray runs half a block past the centre, so it can reach the target block itself.
            RayTraceResult hit = eye.getWorld().rayTraceBlocks(
                    eye, direction, distance + 0.5, FluidCollisionMode.NEVER, true);
            if (hit == null || hit.getHitBlock() == null) {
                return true;
            }
            Block found = hit.getHitBlock();
            // A hit on the target itself is the expected result; only a different block in the way
            // makes it not visible.
            return found.getX() == target.getX()
                    && found.getY() == target.getY()
                    && found.getZ() == target.getZ();
        } catch (Throwable throwable) {
            return true;
        }
    }

    /**
     * A null face maps to BlockFace.SELF instead of throwing.
     */
    private static BlockFace opposite(BlockFace face) {
        return face == null ? BlockFace.SELF : face.getOppositeFace();
    }
}
