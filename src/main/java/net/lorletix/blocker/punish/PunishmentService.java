/*
 * Turns a rising violation score into actions from the configured PunishmentLadder. evaluate first
 * drops the cases where nothing may apply. It then asks the ladder for the steps between the
 * player's punished mark, kept in Tracked, and the current score, raises that mark, and hands each
 * step to apply. apply dispatches on the action and reports success or failure to staff and to the
 * log. The ladder is owned here and filled through ladder().set, observation mode starts on and is
 * changed through its setter, and describe reports the resulting mode.
 */
package net.lorletix.blocker.punish;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.alert.ViolationNarrator;
import net.lorletix.blocker.core.text.Text;
import net.lorletix.blocker.core.util.Ids;
import net.lorletix.blocker.evidence.Evidence;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Walks the {@link PunishmentLadder} when evaluation raises a player's score.
 *
 * <h2>Every action degrades with a reason</h2>
 * An action either happens or names why it did not:
 * <ul>
 *   <li>Observation mode (the default) or no automatic punishments in the licence:
 *       nothing applies.</li>
 *   <li>MUTE, JAIL or BAN without ShadowBasics: that step logs a warning and is
 *       not applied.</li>
 * </ul>
 *
 * <p>Each step fires once per climb, not again on every cycle while the score sits
 * above the threshold.
 */
public final class PunishmentService {

    private final BlockerCore core;
    private final PunishmentLadder ladder = new PunishmentLadder();

    /** Whether automatic punishments are held back. On by default. */
    private volatile boolean observationOnly = true;

    public PunishmentService(BlockerCore core) {
        this.core = core;
    }

    /**
     * Returns the live ladder. Configuration replaces its steps through set, which also sorts them
     * by score, the order pending relies on to stop early.
     */
    public PunishmentLadder ladder() { return ladder; }

    public boolean observationOnly() { return observationOnly; }
    public void observationOnly(boolean value) { this.observationOnly = value; }

    /** Applies the ladder steps this score has newly reached. */
    public void evaluate(Player player, Tracked data, double score, Evidence evidence) {
        // Cheap exits come first: with no steps, or with a score below the first step, pending
        // would be empty anyway.
        if (ladder.isEmpty()) return;
        if (score < ladder.lowestScore()) return;
        if (observationOnly) return;
        // When the licence check returns false, the whole ladder is skipped, ALERT and LOG steps
        // included.
        if (!core.license().feature("automatic punishments", core.license().limits().autoPunish())) return;

        // Example: with steps at 10, 20 and 40, a mark of 0 and a score of 25 yield the 10 and 20
        // steps. The mark becomes 20, so a later score of 45 yields only the 40 step, and a drop
        // back to 30 yields none.
        List<PunishmentLadder.Step> pending = ladder.pending(score, data.punishedUpTo());
        if (pending.isEmpty()) return;
        // The mark is raised before any step runs and whatever the outcome, so a failed step is
        // reported but not retried on the next cycle.
        data.punishedUpTo(PunishmentLadder.highest(pending));

        for (PunishmentLadder.Step step : pending) {
            apply(player, data, step, score, evidence);
        }
    }

    private void apply(Player player, Tracked data, PunishmentLadder.Step step,
                       double score, Evidence evidence) {
        // A blank configured reason falls back to one built from the evidence, or to a generic
        // label when there is no evidence.
        String reason = step.reason() == null || step.reason().isBlank()
                ? defaultReason(evidence) : step.reason();
        // Each branch yields whether the action took effect. TICKET, MUTE, JAIL, BAN and COMMAND
        // take that answer from the call they make.
        boolean applied = switch (step.action()) {
            case ALERT -> {
                core.alerts().staff("alert.ladder-alert",
                        "player", player.getName(), "score", format(score));
                yield true;
            }
            case LOG -> {
                core.logger().warning("[score " + format(score) + "] " + player.getName()
                        + " - " + (evidence == null ? reason : evidence.measurement()));
                yield true;
            }
            case TICKET -> core.control().openRequest(player, data, evidence, score, reason);
            case KICK -> {
                player.kick(core.messages().render(player, "punish.kicked", "reason", reason));
                yield true;
            }
            case MUTE -> core.basics().punish("MUTE", player, console(),
                    reason, duration(step), null);
            // Only jail also passes the configured cell.
            case JAIL -> core.basics().punish("JAIL", player, console(),
                    reason, duration(step), core.settings().jailCell());
            case BAN -> core.basics().punish("BAN", player, console(),
                    reason, duration(step), null);
            case COMMAND -> runCommand(player, step);
        };

        if (applied) {
            core.alerts().staff("alert.punished", "player", player.getName(),
                    "action", step.action().id(), "score", format(score), "reason", reason);
            core.logger().info("Automatic punishment: " + step.action().id()
                    + " on " + player.getName() + " (score " + format(score) + ") - " + reason);
        } else {
            core.alerts().staff("alert.punish-failed",
                    "player", player.getName(), "action", step.action().id());
            // For actions that need the basics integration, the failure is put down to its
            // reported status; other actions get a generic message.
            core.logger().warning("Punishment " + step.action().id() + " on " + player.getName()
                    + " was NOT applied: " + (step.action().needsBasics()
                    ? "ShadowBasics is not available (" + core.basics().status() + ")"
                    : "the action failed"));
        }
    }

    private boolean runCommand(Player player, PunishmentLadder.Step step) {
        String command = step.command();
        // A step without a command counts as failed and takes the failure path in apply.
        if (command == null || command.isBlank()) return false;
        // %player% is passed through Ids.commandArgument, and %uuid% is the full id. %reason% is
        // the step's own reason run through Text.strip, or empty when there is none; it is not the
        // default reason used in alerts.
        String prepared = command
                .replace("%player%", Ids.commandArgument(player.getName()))
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%reason%", Text.strip(step.reason() == null ? "" : step.reason()));
        try {
            Bukkit.dispatchCommand(console(), prepared);
            return true;
        } catch (Exception error) {
            // Any exception from dispatch is recorded together with the prepared command, and the
            // step is reported as failed.
            core.errors().note("punishments", "the command '" + prepared + "' failed: " + error.getMessage());
            return false;
        }
    }

    private static Duration duration(PunishmentLadder.Step step) {
        // A duration of 0 or less means permanent and is passed on as null.
        return step.permanent() ? null : Duration.ofMillis(step.duration());
    }

    private static CommandSender console() {
        return Bukkit.getConsoleSender();
    }

    private String defaultReason(Evidence evidence) {
        if (evidence == null) {
            return core.messages().label("punish.default-reason", "disallowed behaviour");
        }
        // Rendered in the default locale, not the player's.
        Locale locale = core.messages().defaultJavaLocale();
        // The evidence's own unit text is given as the fallback for the unit key.
        String unit = core.messages().label(evidence.unitKey(), evidence.unit());
        return evidence.checkId() + " (" + evidence.measurement(
                locale, unit, ViolationNarrator.labels(core)) + ")";
    }

    private static String format(double value) {
        // Prints whole numbers only, with a fixed locale so log output does not depend on the
        // server's locale: 24.6 prints as 25.
        return String.format(Locale.ROOT, "%.0f", value);
    }

    /**
     * Checks observation mode, then the licence limit, then an empty ladder, so the first blocking
     * reason is the one shown.
     */
    public String describe(CommandSender viewer) {
        if (observationOnly) {
            return core.messages().label(viewer, "admin.mode.observation",
                    "observation (no automatic punishments)");
        }
        if (!core.license().limits().autoPunish()) {
            return core.messages().label(viewer, "admin.mode.premium-only",
                    "observation (Premium feature)");
        }
        if (ladder.isEmpty()) {
            return core.messages().label(viewer, "admin.mode.empty-ladder", "on, but the ladder is empty");
        }
        return core.messages().label(viewer, "admin.mode.active", "on, <steps> steps")
                .replace("<steps>", String.valueOf(ladder.steps().size()));
    }

    /** The same, with fixed untranslated text. */
    public String describe() {
        if (observationOnly) return "observation (no automatic punishments)";
        if (!core.license().limits().autoPunish()) return "observation (Premium feature)";
        if (ladder.isEmpty()) return "on, but the ladder is empty";
        return "on, " + ladder.steps().size() + " steps";
    }
}
