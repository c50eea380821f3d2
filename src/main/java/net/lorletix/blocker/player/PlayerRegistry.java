package net.lorletix.blocker.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Shadow Blocker's live player table.
 */
public final class PlayerRegistry {

    private final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();

    /** Starts tracking a player. Re-adding an existing player replaces their record with a fresh one. */
    public Tracked add(Player player) {
        UUID uuid = player.getUniqueId();
        // Both maps are keyed by UUID and are written together. A record created here replaces any
        // earlier one, which is left as it was.
        online.put(uuid, player);
        Tracked entry = new Tracked(uuid, player.getName());
        tracked.put(uuid, entry);
        return entry;
    }

    /** Stops tracking a player and drops everything held for them. */
    public void remove(UUID uuid) {
        online.remove(uuid);
        // The record is emptied after leaving the map, so code still holding a reference to it
        // sees empty state.
        Tracked entry = tracked.remove(uuid);
        if (entry != null) {
            entry.exemptions().clear();
            entry.forgetPosition();
            entry.resetBuffers();
            entry.score().clear();
        }
    }

    public Tracked of(UUID uuid) {
        return uuid == null ? null : tracked.get(uuid);
    }

    public Tracked of(Player player) {
        return player == null ? null : tracked.get(player.getUniqueId());
    }

    /** The Bukkit handle for a player, or {@code null} if they are not online. */
    public Player player(UUID uuid) {
        return uuid == null ? null : online.get(uuid);
    }

    public Collection<Tracked> all() {
        // This is a live view. Iteration is weakly consistent with concurrent adds and removes.
        return tracked.values();
    }

    /** A point-in-time copy, safe to iterate while the live map changes underneath. */
    public List<Tracked> snapshot() {
        return new ArrayList<>(tracked.values());
    }

    public int size() {
        return tracked.size();
    }

    public void clear() {
        // Only exemptions and score are emptied here, before both maps are dropped.
        for (Tracked entry : tracked.values()) {
            entry.exemptions().clear();
            entry.score().clear();
        }
        tracked.clear();
        online.clear();
    }
}
