/*
 * Carries a confirmed violation to other plugins through the Bukkit event system. The constructor
 * fixes the check id, family, measured and expected values, threshold, unit, updated score and
 * evidence id; only the cancelled flag can change afterwards. Listeners may call setCancelled, and
 * the code that fires the event must read isCancelled after dispatch for it to have any effect.
 */
package net.lorletix.blocker.api.event;

import net.lorletix.blocker.check.CheckType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Evento pubblico di Bukkit lanciato quando un controllo conferma una violazione. Il punteggio e gia stato
 * aggiornato; se lo si annulla non si valutano provvedimenti ne richieste a ShadowControl.
 */
public final class ViolationEvent extends PlayerEvent implements Cancellable {

    /**
     * One handler list shared by every instance, returned both by getHandlers and by the static
     * getHandlerList that Bukkit expects on every event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String checkId;
    private final CheckType type;
    private final double measured;
    private final double expected;
    private final double threshold;
    private final String unit;
    private final double score;
    /**
     * Evidence id, 0 when the engine could not store an evidence record.
     */
    private final long evidenceId;
    /**
     * Starts false; only listeners change it.
     */
    private boolean cancelled;

    public ViolationEvent(Player player, String checkId, CheckType type, double measured, double expected,
                          double threshold, String unit, double score, long evidenceId) {
        super(player);
        this.checkId = checkId;
        this.type = type;
        this.measured = measured;
        this.expected = expected;
        this.threshold = threshold;
        this.unit = unit;
        this.score = score;
        this.evidenceId = evidenceId;
    }

    public String checkId() { return checkId; }
    public CheckType type() { return type; }
    public double measured() { return measured; }
    public double expected() { return expected; }
    public double threshold() { return threshold; }
    public String unit() { return unit; }
    public double score() { return score; }
    public long evidenceId() { return evidenceId; }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
