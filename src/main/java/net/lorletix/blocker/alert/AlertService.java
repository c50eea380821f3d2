package net.lorletix.blocker.alert;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.check.Check;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.core.text.Buttons;
import net.lorletix.blocker.evidence.Evidence;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Gli avvisi mandati allo staff.
 *
 * Le righe di alert sono pensate per essere usate: sotto l'avviso ci sono i pulsanti per aprire
 * l'evidenza, andare dal giocatore e punirlo. In observation mode i pulsanti di punizione restano
 * lo stesso: resta una decisione a mano del revisore, non un automatismo.
 */
public final class AlertService {

    private final BlockerCore core;
    /**
     * Holds only the ids that switched alerts off. An id that is absent means alerts are on, so
     * new staff need no entry. forget removes ids on the way out.
     */
    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();

    public AlertService(BlockerCore core) {
        this.core = core;
    }

    /** Messaggio del registro allo staff e, se richiesto, anche in console. */
    public void staff(String key, Object... placeholders) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!listening(player)) {
                continue;
            }
            core.messages().send(player, key, placeholders);
        }
        if (core.settings().alertsToConsole()) {
            core.messages().send(Bukkit.getConsoleSender(), key, placeholders);
        }
    }

    /**
     * L'avviso dei check. Le parole arrivano dal dizionario nella lingua di chi legge; in console
     * va invece una riga di log.
     */
    public void violation(Tracked data, Check check, Violation violation, Evidence evidence, double score) {
        long now = System.currentTimeMillis();
        // The cooldown is per player and per check id. When the claim is refused, the alert is
        // dropped for everyone, console included.
        if (!data.claimAlert(check.id(), now, core.settings().alertCooldownMillis())) {
            return;
        }
        String name = data.name();
        // I pulsanti usano la label del comando registrata su questo server.
        String root = core.labels().label("admin");
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!listening(viewer)) {
                continue;
            }
            // Every viewer gets the text in their own locale. The console line uses Locale.ROOT,
            // so its numbers do not depend on the server's default locale.
            Locale locale = core.messages().locale(viewer);
            core.messages().send(viewer, "alert.violation",
                    "player", name,
                    "check", check.id(),
                    "type", core.messages().label(viewer, check.type().messageKey(), check.type().label()),
                    "reason", reason(viewer, violation),
                    "measured", violation.measuredText(locale),
                    "expected", violation.expectedText(locale),
                    "threshold", violation.thresholdText(locale),
                    "unit", core.messages().label(viewer, violation.unitKey(), violation.unit()),
                    "score", format(score, locale),
                    "ping", String.valueOf(data.ping()));
            viewer.sendMessage(buttons(viewer, name, evidence, root));
        }
        if (core.settings().alertsToConsole()) {
            core.logger().info("[alert] " + name + " - " + violation.describe()
                    + " | score " + format(score, Locale.ROOT) + " | ping " + data.ping() + " ms");
        }
    }

    /**
     * La riga con i pulsanti. Le scritte e i tooltip vengono dai messaggi, i comandi restano letterali.
     */
    private Component buttons(CommandSender viewer, String player, Evidence evidence, String root) {
        String locale = core.messages().localeTagOf(viewer);
        StringBuilder line = new StringBuilder();

        // Evidence can be null. In that case the evidence button is simply left out.
        if (evidence != null) {
            line.append(Buttons.run(label(locale, "alert.button.evidence", "&b[ EVIDENCE ]"),
                    root + " evidence " + evidence.id(), tip(locale, "alert.button.evidence-tip")));
            line.append(' ');
        }
        line.append(Buttons.run(label(locale, "alert.button.teleport", "&e[ GO ]"),
                root + " tp " + player, tip(locale, "alert.button.teleport-tip")));

        // Only the permission decides whether punish buttons appear; observation mode does not
        // hide them.
        if (viewer.hasPermission("shadowblocker.admin.punish")) {
            line.append(' ');
            line.append(Buttons.run(label(locale, "alert.button.mute", "&6[ MUTE ]"),
                    root + " punish mute " + player, tip(locale, "alert.button.mute-tip")));
            line.append(' ');
            line.append(Buttons.run(label(locale, "alert.button.jail", "&d[ JAIL ]"),
                    root + " punish jail " + player, tip(locale, "alert.button.jail-tip")));
            line.append(' ');
            line.append(Buttons.run(label(locale, "alert.button.ban", "&c[ BAN ]"),
                    root + " punish ban " + player, tip(locale, "alert.button.ban-tip")));
        }

        line.append(' ');
        line.append(Buttons.run(label(locale, "alert.button.clear", "&a[ ARCHIVE ]"),
                root + " clear " + player, tip(locale, "alert.button.clear-tip")));

        return core.messages().parse(line.toString());
    }

    /** La frase del motivo dal messaggio. Se manca o e' vuota, si torna all'id del check. */
    private String reason(CommandSender viewer, Violation violation) {
        String text = core.messages().rawOrNull(core.messages().localeTagOf(viewer), violation.reasonKey());
        // A blank text counts as missing.
        return text == null || text.isBlank() ? violation.checkId() : text;
    }

    private String label(String locale, String key, String fallback) {
        String value = core.messages().rawOrNull(locale, key);
        return value == null || value.isBlank() ? fallback : value;
    }

    /** Testo del tooltip: null se la chiave manca. */
    private String tip(String locale, String key) {
        return core.messages().rawOrNull(locale, key);
    }

    /** Spegne o riaccende gli avvisi per un revisore. Ritorna il nuovo stato "attivi". */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        // remove returns true only if the id was muted, so one call both tests and unmutes.
        if (muted.remove(id)) {
            return true;
        }
        muted.add(id);
        return false;
    }

    public boolean enabledFor(Player player) {
        return !muted.contains(player.getUniqueId());
    }

    private boolean listening(Player player) {
        return player.hasPermission("shadowblocker.alerts") && !muted.contains(player.getUniqueId());
    }

    /** Quanti revisori stanno effettivamente ricevendo gli avvisi. */
    public int listeners() {
        int found = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (listening(player)) {
                found++;
            }
        }
        return found;
    }

    /** Dimentica il giocatore, per non accumulare id. */
    public void forget(UUID player) {
        muted.remove(player);
    }

    private static String format(double value, Locale locale) {
        // "%.0f" rounds half up to a whole number: 12.5 becomes "13" and 12.4 becomes "12". A null
        // locale falls back to ROOT.
        return String.format(locale == null ? Locale.ROOT : locale, "%.0f", value);
    }
}
