package net.lorletix.blocker.check;

import java.util.Map;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.api.event.ViolationEvent;
import net.lorletix.blocker.evidence.Evidence;
import net.lorletix.blocker.evidence.EvidenceCollector;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Da un sospetto a una decisione: esenzioni, buffer, punteggio, prove, avviso allo staff, evento pubblico,
 * provvedimenti e richiesta a ShadowControl.
 */
public final class CheckEngine {

    private final BlockerCore core;

    public CheckEngine(BlockerCore core) {
        this.core = core;
    }

    /**
     * Se vale la pena valutare questo controllo ora: deve essere attivo, attivo nel mondo, e il giocatore non deve
     * essere esentato per permesso, sospensione della suite o esenzione temporanea.
     */
    public boolean shouldRun(Tracked data, Check check, String world, long now) {
        // Any single reason skips the check. World names are compared lowercased through runsIn.
        if (!check.enabled()) return false;
        if (data.exemptByPermission()) return false;
        if (!check.settings().runsIn(world)) return false;
        if (data.suiteSuspends(check.type())) return false;
        return !data.exemptions().suspended(check.type(), now);
    }

    /** Violazione confermata dal controllo, o null se il giocatore e in regola (il buffer si abbassa). */
    public void submit(Tracked data, Check check, Violation v) {
        if (v == null) {
            // A clean sample only lowers the buffer by the configured decay and never touches the
            // score.
            data.lowerBuffer(check.id(), core.settings().bufferDecay());
            return;
        }
        double buffer = data.raiseBuffer(check.id());
        // The comparison is strict: a buffer equal to the configured value still does not count.
        if (buffer <= check.settings().buffer()) return;

        long now = System.currentTimeMillis();
        // Points are added before the player lookup, so they stay even if the player is no longer
        // online.
        double total = data.score().add(check.id(), v.weight(), now);

        Player player = core.players().player(data.id());
        if (player == null) return;
        // Tutto il seguito tocca mondo, registro e applicazione del provvedimento: si torna nell'ambito del giocatore.
        core.scheduler().entity(player, () -> finish(player, data, check, v, total));
    }

    private void finish(Player player, Tracked data, Check check, Violation v, double total) {
        Evidence evidence = null;
        // Each step has its own try, so one failure does not skip the rest. Evidence may stay
        // null, and later steps receive it as null.
        try {
            Location loc = player.getLocation();
            Map<String, String> context = EvidenceCollector.collect(player, data);
            evidence = core.evidence().record(Evidence.of(data.id(), player.getName(), v, total,
                    loc.getWorld() == null ? "?" : loc.getWorld().getName(),
                    loc.getX(), loc.getY(), loc.getZ(), context));
        } catch (Exception e) {
            core.errors().report(e, "evidence collection: " + check.id());
        }

        try {
            core.alerts().violation(data, check, v, evidence, total);
        } catch (Exception e) {
            core.errors().report(e, "alert: " + check.id());
        }

        var event = new ViolationEvent(player, check.id(), check.type(), v.measured(), v.expected(),
                v.threshold(), v.unit(), total, evidence == null ? 0 : evidence.id());
        try {
            Bukkit.getPluginManager().callEvent(event);
        } catch (Exception e) {
            core.errors().report(e, "violation event");
        }
        // Cancelling stops only the punishments and the request. Evidence and the alert have
        // already been handled.
        if (event.isCancelled()) return;

        try {
            core.punishments().evaluate(player, data, total, evidence);
        } catch (Exception e) {
            core.errors().report(e, "punishment ladder");
        }

        try {
            double threshold = core.settings().requestScore();
            // A threshold of 0 or less turns requests off.
            if (threshold > 0 && total >= threshold) {
                core.control().openRequest(player, data, evidence, total, null);
            }
        } catch (Exception e) {
            core.errors().report(e, "richiesta a ShadowControl");
        }
    }
}
