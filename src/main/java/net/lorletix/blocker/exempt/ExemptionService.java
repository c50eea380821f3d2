/*
 * Bukkit listeners that turn game events into exemption windows on tracked players, plus a load
 * sampler that opens LAG windows for everyone when TPS drops. Every path looks up a Tracked entry
 * through core.players() and opens a window whose length comes from the settings, so events for
 * untracked players do nothing. Teleport, world change and respawn also make the entry forget its
 * last position. Handlers run at MONITOR priority, and most skip cancelled events. checkLoad has
 * no schedule of its own; lagging and lastLoadCheck report only its latest call.
 */
package net.lorletix.blocker.exempt;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * The listeners that open the exemption windows, and the sampling of the
 * server load.
 */
public final class ExemptionService implements Listener {

    private final BlockerCore core;

    /**
     * Wall-clock time of the last checkLoad call, 0 until the first.
     */
    private long lastTickCheck;

    /**
     * Result of the latest checkLoad; volatile so other threads read the newest value.
     */
    private volatile boolean lagging;

    public ExemptionService(BlockerCore core) {
        this.core = core;
    }

    /* ===== Entry points ===== */

    /** Opens a window on a player. */
    public void open(Player player, ExemptReason reason) {
        Tracked data = core.players().of(player);
        if (data == null) return;
        // A zero or negative window from the settings is ignored by Exemptions.open.
        data.exemptions().open(reason, core.settings().exemptWindow(reason));
    }

    public void open(Tracked data, ExemptReason reason) {
        if (data == null) return;
        data.exemptions().open(reason, core.settings().exemptWindow(reason));
    }

    /** Opens a window on every player near a point - for macro-effects. */
    private void openNearby(Location centre, double radius, ExemptReason reason) {
        if (centre == null || centre.getWorld() == null) return;

        long millis = core.settings().exemptWindow(reason);
        // A disabled window returns before any player is scanned.
        if (millis <= 0) return;

        for (Player player : centre.getWorld().getPlayers()) {
            if (!player.getWorld().equals(centre.getWorld())) continue;
            // Squared distances avoid a square root, so with radius 12 a player counts within 144
            // squared blocks. The world check before this keeps distanceSquared from comparing
            // across worlds, which Bukkit rejects with an exception.
            if (player.getLocation().distanceSquared(centre) > radius * radius) continue;
            Tracked data = core.players().of(player);
            if (data != null) data.exemptions().open(reason, millis);
        }
    }

    /* ===== Teleport, world change, respawn ===== */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Tracked data = core.players().of(event.getPlayer());
        if (data == null) return;

        ExemptReason reason;
        // Portal causes map to PORTAL, plugin and command teleports to PLUGIN, and everything else
        // to TELEPORT.
        switch (event.getCause()) {
            case NETHER_PORTAL, END_PORTAL, END_GATEWAY -> reason = ExemptReason.PORTAL;
            case PLUGIN, COMMAND -> reason = ExemptReason.PLUGIN;
            default -> reason = ExemptReason.TELEPORT;
        }

        open(data, reason);
        // TELEPORT is always opened as well, so a portal teleport also mutes PACKET. When reason
        // is already TELEPORT, the second call can only extend the same window.
        open(data, ExemptReason.TELEPORT);

        /* The last known position no longer applies after the jump. */
        data.forgetPosition();
    }

    /**
     * No ignoreCancelled here, since Bukkit's world change and respawn events cannot be cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Tracked data = core.players().of(event.getPlayer());
        if (data == null) return;
        open(data, ExemptReason.WORLD_CHANGE);
        data.forgetPosition();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Tracked data = core.players().of(event.getPlayer());
        if (data == null) return;
        open(data, ExemptReason.RESPAWN);
        data.forgetPosition();
    }

    /* ===== Velocity ===== */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent event) {
        // Covers any velocity the server applies to the player, not only hits.
        open(event.getPlayer(), ExemptReason.VELOCITY);
    }

    /**
     * Opens the knockback window on the player that was hit, not on the
     * attacker.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only player victims get a window; the attacker's movement stays checked.
        if (!(event.getEntity() instanceof Player victim)) return;
        open(victim, ExemptReason.VELOCITY);
    }

    /* ===== Explosions and pistons ===== */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        // Everyone within 12 blocks of the explosion gets the window, whatever entity caused it.
        openNearby(event.getLocation(), 12, ExemptReason.EXPLOSION);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        openNearby(event.getBlock().getLocation(), 12, ExemptReason.EXPLOSION);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Extend and retract share one helper with a 14-block radius around the piston block.
        pistonWindow(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        pistonWindow(event.getBlock());
    }

    private void pistonWindow(Block piston) {
        openNearby(piston.getLocation(), 14, ExemptReason.PISTON);
    }

    /* ===== Vehicles ===== */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (event.getEntered() instanceof Player player) {
            open(player, ExemptReason.VEHICLE);
        }
    }

    /**
     * Exit opens the same VEHICLE window as enter, covering the dismount. It also runs for
     * cancelled exits because ignoreCancelled is off.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onVehicleExit(VehicleExitEvent event) {
        if (event.getExited() instanceof Player player) {
            open(player, ExemptReason.VEHICLE);
        }
    }

    /* ===== Gliding, riptide, game mode, flight ===== */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        if (event.getEntity() instanceof Player player) {
            // Runs both when gliding starts and when it stops.
            open(player, ExemptReason.GLIDING);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRiptide(PlayerRiptideEvent event) {
        open(event.getPlayer(), ExemptReason.RIPTIDE);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent event) {
        open(event.getPlayer(), ExemptReason.GAMEMODE);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFlightToggle(PlayerToggleFlightEvent event) {
        // Runs both when flight is turned on and when it is turned off.
        open(event.getPlayer(), ExemptReason.FLIGHT);
    }

    /* ===== Potion effects that change the motion ===== */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        PotionEffectType type = event.getModifiedType();
        if (type == null) return;

        // Compares the path of the namespaced key, such as speed, rather than the effect type
        // objects.
        String key = type.getKey().getKey();

        /* Only the effects that touch the motion. */
        boolean movementRelated = key.equals("speed") || key.equals("slowness")
                || key.equals("jump_boost") || key.equals("levitation")
                || key.equals("slow_falling") || key.equals("dolphins_grace");
        // Adding and removing one of these effects both open the window, since only the type is
        // checked.
        if (!movementRelated) return;

        open(player, ExemptReason.EFFECT);
    }

    /* ===== Macro-cause: load ===== */

    /**
     * Samples the load of the server: if the TPS goes below the threshold, it
     * opens a LAG window on every tracked player.
     */
    public void checkLoad() {
        lastTickCheck = System.currentTimeMillis();

        double tps = currentTps();
        // A TPS of 0 means unavailable and never counts as lag. With a threshold of 18, a reading
        // of 17.5 is lag and 19 is not.
        boolean slow = tps > 0 && tps < core.settings().lagTpsThreshold();

        if (!slow) {
            // The flag clears on the first sample at or above the threshold, but windows already
            // open run until they expire.
            lagging = false;
            return;
        }

        lagging = true;

        long millis = core.settings().exemptWindow(ExemptReason.LAG);
        // lagging stays true even when the LAG window length is disabled.
        if (millis <= 0) return;

        // Every tracked player gets the same window, and a repeat call can only push its end
        // later.
        for (Tracked data : core.players().all()) {
            data.exemptions().open(ExemptReason.LAG, millis);
        }
    }

    /**
     * The current TPS from the server's API - 0 when it is not available.
     */
    private double currentTps() {
        try {
            double[] values = Bukkit.getServer().getTPS();
            // Takes the first average in the array the server returns; an empty array counts as
            // unavailable.
            return values.length > 0 ? values[0] : 0.0;
        } catch (Throwable notPaper) {
            // Catches Throwable because a server without this method fails with an error such as
            // NoSuchMethodError, not an exception.
            return 0.0;
        }
    }

    public boolean lagging() {
        return lagging;
    }

    public long lastLoadCheck() {
        return lastTickCheck;
    }

    /** The Tracked entry of a player - null for other entities or untracked players. */
    public Tracked of(Entity entity) {
        // Non-player entities and null give null.
        return entity instanceof Player player ? core.players().of(player) : null;
    }
}
