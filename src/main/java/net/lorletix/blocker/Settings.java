/*
 * Holds the plugin's tunables, starting from field defaults and per-reason exemption defaults set
 * in the constructor. load overwrites them from a ConfigFile; numbers with bounds go through clamp
 * or the bounded getInt, and invalid entries are passed to config.report and replaced by their
 * defaults. Exemption windows live in an array indexed by ExemptReason ordinal. Punishment steps
 * are parsed into a ladder that is replaced as a whole on every load. Getters return whatever the
 * last load left, or the defaults if load has not run.
 */
package net.lorletix.blocker;

import net.lorletix.blocker.core.config.ConfigFile;
import net.lorletix.blocker.exempt.ExemptReason;

/**
 * Runtime tunables read from the configuration.
 *
 * <p>Values with bounds are range-checked at load time; out-of-range values are reported and
 * fall back to their defaults. The loaded values are kept in plain fields.
 */
public final class Settings {

    // Alerts and engine --------------------------------------------------------------------
    private long alertCooldownMillis = 3_000;
    private boolean alertsToConsole = true;
    private double scoreDecayPerMinute = 10.0;
    private double bufferDecay = 0.25;
    private long snapshotPeriodTicks = 1;
    private boolean packetsEnabled = true;

    // Evidence -----------------------------------------------------------------------------
    private int evidenceMemoryCap = 500;
    private long evidenceRetentionMillis = 2_592_000_000L;
    private boolean evidenceFiles = true;

    // Requests and ShadowControl ----------------------------------------------------------
    private double requestScore = 120.0;
    private long requestCooldownMillis = 300_000;
    private boolean aiSummary = true;
    private boolean controlReports = true;
    private long controlReportMillis = 60_000;

    // Punishment ---------------------------------------------------------------------------
    private boolean punishmentsEnabled = false;
    private String jailCell = "";

    // Exemptions, other anticheats and GUI -------------------------------------------------
    private double lagTpsThreshold = 16.0;
    private boolean raiseBuffersWithOtherAnticheat = false;
    private int extraBufferWithOtherAnticheat = 6;
    private long clickDelayMillis = 150;

    // Metrics and scopes --------------------------------------------------------------------
    private boolean metricsEnabled = true;
    /**
     * Empty immutable list until load replaces it with whatever getStringList returns.
     */
    private java.util.List<String> arenaRules = java.util.List.of();
    private java.util.List<String> regionRules = java.util.List.of();

    /**
     * One slot per ExemptReason, indexed by ordinal. It is sized from the enum when the object is
     * built, so every reason has a slot.
     */
    private final long[] exemptWindows = new long[ExemptReason.values().length];
    private final net.lorletix.blocker.punish.PunishmentLadder ladder
            = new net.lorletix.blocker.punish.PunishmentLadder();

    /**
     * Seeds each window with its reason's default so exemptWindow returns usable values before any
     * load.
     */
    public Settings() {
        for (ExemptReason reason : ExemptReason.values()) {
            exemptWindows[reason.ordinal()] = reason.defaultMillis();
        }
    }

    public void load(ConfigFile config) {
        // A null config leaves every value as it was, whether that is the defaults or the previous
        // load.
        if (config == null) return;

        alertCooldownMillis = config.getMillis("alerts.cooldown", 3_000);
        alertsToConsole = config.getBool("alerts.to-console", true);
        scoreDecayPerMinute = clamp(config, "engine.decay-per-minute", 10.0, 0.0, 1_000.0);
        bufferDecay = clamp(config, "engine.buffer-decay", 0.25, 0.0, 1.0);
        // Bounded integer read: the two trailing arguments give the accepted range, here 1 to 20
        // ticks.
        snapshotPeriodTicks = config.getInt("engine.snapshot-period-ticks", 1, 1, 20);
        packetsEnabled = config.getBool("engine.packets.enabled", true);

        evidenceMemoryCap = config.getInt("evidence.memory-cap", 500, 10, 5_000);
        evidenceRetentionMillis = config.getMillis("evidence.keep-for", 2_592_000_000L);
        evidenceFiles = config.getBool("evidence.write-files", true);

        requestScore = clamp(config, "requests.score", 120.0, 0.0, 100_000.0);
        requestCooldownMillis = config.getMillis("requests.cooldown", 300_000);
        aiSummary = config.getBool("requests.ai-summary", true);
        controlReports = config.getBool("integrations.shadowcontrol.reports", true);
        controlReportMillis = config.getMillis("integrations.shadowcontrol.report-every", 60_000);

        punishmentsEnabled = config.getBool("punishments.enabled", false);
        // Stored as read; the jailCell() getter is where a blank value becomes null.
        jailCell = config.getString("punishments.jail-cell", "");

        lagTpsThreshold = clamp(config, "exemptions.lag-tps", 16.0, 1.0, 20.0);
        raiseBuffersWithOtherAnticheat = config.getBool("integrations.other-anticheat.raise-buffers", false);
        extraBufferWithOtherAnticheat = config.getInt("integrations.other-anticheat.extra-buffer", 6, 0, 100);
        clickDelayMillis = config.getMillis("gui.click-delay", 150);
        metricsEnabled = config.getBool("metrics.enabled", true);
        arenaRules = config.getStringList("integrations.shadowgames.suspend");
        regionRules = config.getStringList("integrations.shadowregions.suspend");

        // Run last; each of these reads only its own config section.
        loadExemptions(config);
        loadLadder(config);
    }

    /**
     * Reads exemptions.windows.<id> for each reason. For example, 90000 is outside 0 to 60000 ms,
     * so it is reported and the reason's default is stored instead.
     */
    private void loadExemptions(ConfigFile config) {
        for (ExemptReason reason : ExemptReason.values()) {
            String path = "exemptions.windows." + reason.id();
            long value = config.getMillis(path, reason.defaultMillis());
            // Both bounds are inclusive: 0 and 60000 are accepted.
            if (value < 0 || value > 60_000) {
                config.report(path, value, "a duration between 0 and 60s");
                value = reason.defaultMillis();
            }
            exemptWindows[reason.ordinal()] = value;
        }
    }

    private void loadLadder(ConfigFile config) {
        // A fresh list is handed to ladder.set on every path. Removing the section from the config
        // therefore clears the steps from an earlier load instead of keeping them.
        java.util.List<net.lorletix.blocker.punish.PunishmentLadder.Step> steps = new java.util.ArrayList<>();
        org.bukkit.configuration.ConfigurationSection section = config.section("punishments.ladder");
        if (section == null) { ladder.set(steps); return; }

        // Only direct child keys are read. Steps are added in the order the section returns its
        // keys, and no sorting by score happens here.
        for (String key : section.getKeys(false)) {
            org.bukkit.configuration.ConfigurationSection step = section.getConfigurationSection(key);
            // A key whose value is not a section is reported with "?" as its value and skipped.
            if (step == null) {
                config.report("punishments.ladder." + key, "?", "a section with score and action");
                continue;
            }

            // A missing score reads as -1, fails the check, and the step is dropped. A score of
            // zero is accepted.
            double score = step.getDouble("score", -1);
            if (score < 0) {
                config.report("punishments.ladder." + key + ".score", score, "a score greater than or equal to zero");
                continue;
            }

            // An absent action reads as the empty string; a null result from PunishmentAction.of
            // marks the step as unrecognised and drops it.
            net.lorletix.blocker.punish.PunishmentAction action
                    = net.lorletix.blocker.punish.PunishmentAction.of(step.getString("action", ""));
            if (action == null) {
                config.report("punishments.ladder." + key + ".action", step.getString("action", ""),
                        "one of alert, log, ticket, kick, mute, jail, ban, command");
                continue;
            }

            // The duration stays 0 when it is absent, blank or "permanent" in any letter case. An
            // unparseable duration is reported but does not drop the step, which is still added
            // with duration 0.
            long duration = 0;
            String raw = step.getString("duration", "");
            if (raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("permanent")) {
                Long parsed = net.lorletix.blocker.core.text.TimeUtil.parse(raw) == null
                        ? null : net.lorletix.blocker.core.text.TimeUtil.parse(raw).toMillis();
                if (parsed == null) {
                    config.report("punishments.ladder." + key + ".duration", raw,
                            "a duration such as 30m, 2h, 7d, or 'permanent'");
                } else {
                    duration = parsed;
                }
            }

            // Missing reason and command entries are stored as empty strings.
            steps.add(new net.lorletix.blocker.punish.PunishmentLadder.Step(
                    score, action, duration, step.getString("reason", ""), step.getString("command", "")));
        }
        ladder.set(steps);
    }

    /**
     * Despite the name, an out-of-range value is not pulled to the nearest bound: it is reported
     * and the fallback is returned. For example, engine.buffer-decay 1.5 against the bounds 0.0
     * and 1.0 yields 0.25. The bounds are inclusive.
     */
    private static double clamp(ConfigFile config, String path, double fallback, double min, double max) {
        double value = config.getDouble(path, fallback);
        if (value < min || value > max) {
            config.report(path, value, "a number between " + min + " and " + max);
            return fallback;
        }
        return value;
    }

    public long alertCooldownMillis() { return alertCooldownMillis; }
    public boolean alertsToConsole() { return alertsToConsole; }
    public double scoreDecayPerMinute() { return scoreDecayPerMinute; }
    public double bufferDecay() { return bufferDecay; }
    public long snapshotPeriodTicks() { return snapshotPeriodTicks; }
    public boolean packetsEnabled() { return packetsEnabled; }
    public int evidenceMemoryCap() { return evidenceMemoryCap; }
    public long evidenceRetentionMillis() { return evidenceRetentionMillis; }
    public boolean evidenceFiles() { return evidenceFiles; }
    public double requestScore() { return requestScore; }
    public long requestCooldownMillis() { return requestCooldownMillis; }
    public boolean aiSummary() { return aiSummary; }
    public boolean controlReports() { return controlReports; }
    public long controlReportMillis() { return controlReportMillis; }
    public boolean punishmentsEnabled() { return punishmentsEnabled; }
    /**
     * A null or blank jail cell is returned as null, so callers can test for null to mean no cell
     * is configured.
     */
    public String jailCell() { return jailCell == null || jailCell.isBlank() ? null : jailCell; }
    public double lagTpsThreshold() { return lagTpsThreshold; }
    public boolean raiseBuffersWithOtherAnticheat() { return raiseBuffersWithOtherAnticheat; }
    public int extraBufferWithOtherAnticheat() { return extraBufferWithOtherAnticheat; }
    public long clickDelayMillis() { return clickDelayMillis; }
    public boolean metricsEnabled() { return metricsEnabled; }
    public java.util.List<String> arenaRules() { return arenaRules; }
    public java.util.List<String> regionRules() { return regionRules; }
    /**
     * Looks up the window by ordinal in the array filled by the constructor and by loadExemptions.
     */
    public long exemptWindow(ExemptReason reason) { return exemptWindows[reason.ordinal()]; }
    /**
     * Always the same instance; load changes its contents through set, so holders of this
     * reference see the new steps after a reload.
     */
    public net.lorletix.blocker.punish.PunishmentLadder ladder() { return ladder; }
}
