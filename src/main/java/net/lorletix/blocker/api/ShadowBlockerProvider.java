/*
 * Answers the public API from the shared core. Each per-player query looks the player up in the
 * core's tracker and returns 0 or an empty map when the player is not tracked. Check lists and
 * their states come from the check registry, and suspend opens a timed exemption for one check
 * family. report records an external plugin's signal as score under a namespaced key, then records
 * evidence, alerts staff and runs punishment evaluation in that order; a failure in those three
 * steps goes to the core's error reporter instead of reaching the caller.
 */
package net.lorletix.blocker.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.check.Check;
import net.lorletix.blocker.check.CheckType;
import net.lorletix.blocker.evidence.Evidence;
import net.lorletix.blocker.evidence.EvidenceCollector;
import net.lorletix.blocker.exempt.ExemptReason;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Implementazione di {@link ShadowBlockerAPI}. */
public final class ShadowBlockerProvider implements ShadowBlockerAPI {

    /** Versione della superficie pubblica. */
    private static final int API_VERSION = 1;

    /**
     * Core that owns the tracker, registry, evidence store, alerts, punishments and error
     * reporting; every method goes through it.
     */
    private final BlockerCore core;

    public ShadowBlockerProvider(BlockerCore core) {
        this.core = core;
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    @Override
    public String version() {
        return core.version();
    }

    @Override
    public double score(UUID id) {
        Tracked t = core.players().of(id);
        return t == null ? 0 : t.score().total(System.currentTimeMillis());
    }

    @Override
    public double score(UUID id, String check) {
        Tracked t = core.players().of(id);
        // The check id is lowercased with the root locale before lookup, so "FOO" and "foo" read
        // the same entry; a null id gives 0 instead of failing.
        return t == null || check == null ? 0 : t.score().of(check.toLowerCase(Locale.ROOT), System.currentTimeMillis());
    }

    @Override
    public Map<String, Double> scores(UUID id) {
        Tracked t = core.players().of(id);
        // Untracked players get the immutable empty map from Map.of().
        return t == null ? Map.of() : t.score().snapshot(System.currentTimeMillis());
    }

    @Override
    public int violations(UUID id) {
        Tracked t = core.players().of(id);
        // Counts hits rather than points, so unlike score it needs no timestamp.
        return t == null ? 0 : t.score().totalHits();
    }

    @Override
    public List<String> checkIds() {
        List<String> ids = new ArrayList<>();
        // A new list is built on each call, in the registry's iteration order.
        for (Check c : core.checks().all()) ids.add(c.id());
        return ids;
    }

    @Override
    public boolean checkEnabled(String id) {
        Check c = core.checks().byId(id);
        // An unknown id gives false, the same answer as a disabled check.
        return c != null && c.enabled();
    }

    @Override
    public boolean observationOnly() {
        return core.punishments().observationOnly();
    }

    @Override
    public boolean suspend(Player player, String type, long millis) {
        // Zero or negative durations are refused before any lookup, so they never open an
        // exemption.
        if (player == null || millis <= 0) return false;
        CheckType family = CheckType.of(type);
        if (family == null) return false; // un tipo sconosciuto non apre alcuna esenzione
        Tracked t = core.players().of(player);
        if (t == null) return false;
        // The window mutes the requested family alone.
        t.exemptions().open(ExemptReason.valueOf("PLUGIN_" + family.name()), millis);
        return true;
    }

    @Override
    public void clearScore(UUID id) {
        Tracked t = core.players().of(id);
        if (t == null) return;
        // Buffers and the punished marker are reset along with the score.
        t.score().clear();
        t.resetBuffers();
        t.resetPunished();
    }

    @Override
    public double report(Player player, String source, String name, double weight, String detail) {
        // A null player, source or name returns 0 before the score is touched; weight and detail
        // have no such guard.
        if (player == null || source == null || name == null) return 0;
        Tracked t = core.players().of(player);
        if (t == null) return 0; // identita non ancora tracciata: non si puo costruire ne il punteggio ne la prova

        // Example: source "My-Plugin" and name "Kill Aura!" clean to "my-plugin" and "killaura",
        // giving "my-plugin:killaura"; clean never keeps a colon, so the first colon always splits
        // source from name.
        String check = clean(source) + ":" + clean(name);
        long now = System.currentTimeMillis();
        // Un peso negativo non abbassa il punteggio.
        double total = t.score().add(check, Math.max(0, weight), now);

        // The score is already updated, so a failure below does not undo it and the new total is
        // still returned.
        try {
            Location loc = player.getLocation();
            Map<String, String> context = EvidenceCollector.collect(player, t);
            // The map from collect is written into here; a blank detail adds no entry.
            if (detail != null && !detail.isBlank()) context.put("Segnalato da", source + ": " + detail);
            Evidence evidence = core.evidence().record(new Evidence(
                    0, now, player.getUniqueId(), player.getName(), check, CheckType.MOVEMENT,
                    "check.external.report", weight, 0, 0, "punti", total,
                    loc.getWorld() == null ? "?" : loc.getWorld().getName(),
                    loc.getX(), loc.getY(), loc.getZ(), context));

            core.alerts().staff("alert.external",
                    "player", player.getName(), "source", source, "name", name,
                    "detail", detail == null ? "-" : detail, "score", String.format(Locale.ITALY, "%.0f", total));

            // Evaluation sees the total including this report, so an external report can lead to a
            // punishment like a built-in check.
            core.punishments().evaluate(player, t, total, evidence);
        } catch (Exception exception) {
            core.errors().report(exception, "segnalazione esterna da " + source);
        }
        return total;
    }

    /** Ripulisce origine e controllo esterni perche finiscano dentro chiavi affidabili. */
    private static String clean(String raw) {
        // Only lowercase ASCII letters, digits, underscore and hyphen survive; input made only of
        // other characters becomes empty.
        return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }
}
