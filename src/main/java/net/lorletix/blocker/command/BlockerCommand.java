/*
 * Implements the administration chat command. run reads the first argument and hands it to one
 * private handler per subcommand. Each handler reads further arguments from the CommandCtx,
 * queries the shared BlockerCore for checks, tracked players, evidence, licence, punishments and
 * settings, and answers with message keys or raw coloured lines. Many lines carry clickable
 * buttons whose command strings are built from the admin label, so one handler's output leads to
 * another: a player summary offers violations, and each violation offers its evidence id.
 * Punishments pass through the confirmation service, and the confirm and cancel subcommands route
 * back to it. complete supplies tab completion for each subcommand and argument position.
 */
package net.lorletix.blocker.command;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.alert.ViolationNarrator;
import net.lorletix.blocker.check.Check;
import net.lorletix.blocker.check.CheckType;
import net.lorletix.blocker.core.command.CommandCtx;
import net.lorletix.blocker.core.command.ShadowCommand;
import net.lorletix.blocker.core.diag.ErrorReporter;
import net.lorletix.blocker.core.text.Buttons;
import net.lorletix.blocker.core.text.Text;
import net.lorletix.blocker.evidence.Evidence;
import net.lorletix.blocker.exempt.ExemptReason;
import net.lorletix.blocker.gui.ChecksMenu;
import net.lorletix.blocker.gui.PlayerMenu;
import net.lorletix.blocker.gui.ViolationsMenu;
import net.lorletix.blocker.license.License;
import net.lorletix.blocker.license.LicenseKey;
import net.lorletix.blocker.license.LicenseService;
import net.lorletix.blocker.license.Limits;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The administration command.
 * <p>
 * A heading, labelled lines, and clickable buttons such as
 * {@code [ ON ]}, {@code [ OFF ]}, {@code [ GO ]}.
 * Hovering a button shows what pressing it does.
 */
public final class BlockerCommand extends ShadowCommand {

    /**
     * The single source of every service used here; handlers keep no state of their own between
     * calls.
     */
    private final BlockerCore blocker;

    /**
     * Registers under the name shadowblocker with the aliases sbl and blocker, behind the
     * shadowblocker.admin permission. Some subcommands then require finer permissions through
     * ctx.require.
     */
    public BlockerCommand(BlockerCore blocker) {
        super(blocker, "shadowblocker");
        this.blocker = blocker;
        aliases("sbl", "blocker");
        permission("shadowblocker.admin");
        description("ShadowBlocker administration");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // With no first argument the default "help" is used, so the bare command prints the help
        // text. Any unmatched word falls through to the unknown-subcommand message.
        switch (ctx.lower(0, "help")) {
            case "help", "?" -> help(ctx);
            case "status" -> status(ctx);
            case "checks" -> checks(ctx);
            case "check" -> check(ctx);
            case "player" -> player(ctx);
            case "violations" -> violations(ctx);
            case "evidence" -> evidence(ctx);
            case "export" -> export(ctx);
            case "clear" -> clear(ctx);
            case "tp" -> teleport(ctx);
            case "punish" -> punish(ctx);
            case "alerts" -> alerts(ctx);
            case "observe" -> observe(ctx);
            case "exempt" -> exempt(ctx);
            case "menu", "gui" -> menu(ctx);
            case "reload" -> reload(ctx);
            case "license" -> license(ctx);
            case "errors" -> errors(ctx);
            // confirm and cancel pass the second argument to the confirmation service, with true
            // for confirm and false for cancel. This is how the callback queued by punish is
            // accepted or dropped.
            case "confirm" -> blocker.confirmations().handle(ctx.sender(), ctx.str(1), true);
            case "cancel" -> blocker.confirmations().handle(ctx.sender(), ctx.str(1), false);
            // The subcommand is escaped before it is echoed, so markup typed by the sender is not
            // rendered in the reply.
            default -> ctx.msg("admin.unknown-subcommand",
                    "sub", Text.escape(ctx.lower(0, "help")),
                    "label", blocker.labels().label("admin"));
        }
    }

    // -- overview --

    private void help(CommandCtx ctx) {
        ctx.msg("admin.help", "label", blocker.labels().label("admin"));
    }

    /**
     * Prints one labelled line per subsystem, each through line, so every row shares the
     * admin.status-line format and a translatable name with an English fallback.
     */
    private void status(CommandCtx ctx) {
        CommandSender who = ctx.sender();
        LicenseService license = blocker.license();

        ctx.msg("admin.status-header", "version", blocker.version());
        line(ctx, "license", "Licence", license.tier().name() + " / " + license.state().name());
        line(ctx, "mode", "Mode", blocker.punishments().describe(who));
        // Shown as enabled over total, for example "12 / 40".
        line(ctx, "checks", "Checks", blocker.checks().enabledCount() + " / " + blocker.checks().total());
        line(ctx, "packets", "Packets",
                blocker.packets().status() + " (" + blocker.packets().attachedCount() + ")");
        line(ctx, "tracked", "Tracked players", String.valueOf(blocker.players().size()));
        line(ctx, "evidence", "Evidence in memory",
                blocker.evidence().memorySize() + " / " + blocker.evidence().memoryCap());
        // Without a database the archive row shows the localised "none" rather than calling
        // description() on null.
        line(ctx, "storage", "Archive",
                blocker.database() == null ? label(who, "admin.status.no-storage", "none")
                        : blocker.database().description());
        line(ctx, "requests", "Cases opened", String.valueOf(blocker.control().requestCount()));
        line(ctx, "listeners", "Staff listening", String.valueOf(blocker.alerts().listeners()));
        line(ctx, "suite", "Suite", blocker.suite().status());
        // When the exemption service reports lag, the row says checks are suspended; otherwise it
        // reads normal.
        line(ctx, "load", "Server load", blocker.exemptions().lagging()
                ? label(who, "admin.status.lagging", "struggling: checks suspended")
                : label(who, "admin.status.normal", "normal"));
    }

    /**
     * The name is looked up under admin.status.<key>, so adding a row needs only a new key and an
     * English fallback.
     */
    private void line(CommandCtx ctx, String key, String fallback, String value) {
        ctx.msg("admin.status-line", "name", label(ctx.sender(), "admin.status." + key, fallback), "value", value);
    }

    // -- checks --

    /** The catalogue, grouped by family. */
    private void checks(CommandCtx ctx) {
        // An optional second argument limits the listing to one family. CheckType.of decides what
        // a name matches. If it returns null, the filter is off and every family is shown.
        CheckType filter = ctx.has(1) ? CheckType.of(ctx.str(1)) : null;
        ctx.msg("admin.checks-header");
        for (CheckType family : CheckType.values()) {
            // The loop walks CheckType.values() rather than the registered checks, so families
            // print in enum order even when they have no checks.
            if (filter != null && family != filter) continue;
            ctx.msg("admin.checks-family", "family", label(ctx.sender(), family.messageKey(), family.label()));
            for (Check check : blocker.checks().ofType(family)) {
                ctx.raw(row(ctx.sender(), check));
            }
        }
    }

    /** One check as a row with its buttons. */
    private String row(CommandSender who, Check check) {
        // Each button runs a command string built from this label. If the label were sbl and the
        // check id speed, the toggle of an enabled check would run "sbl check speed off".
        String label = blocker.labels().label("admin");
        // The toggle always offers the opposite of the current state, so an enabled check shows
        // OFF and a disabled one shows ON.
        String toggle = check.enabled()
                ? Buttons.run(label(who, "admin.button.off", "&c[ OFF ]"),
                        label + " check " + check.id() + " off",
                        label(who, "admin.button.off-tip", "Switches " + check.id() + " off"))
                : Buttons.run(label(who, "admin.button.on", "&a[ ON ]"),
                        label + " check " + check.id() + " on",
                        label(who, "admin.button.on-tip", "Switches " + check.id() + " on"));
        String detail = Buttons.run(label(who, "admin.button.info", "&7[ INFO ]"),
                label + " check " + check.id(),
                label(who, "admin.button.info-tip", "What it detects and what confuses it"));
        // The dot is green for an enabled check and dark grey for a disabled one, followed by the
        // weight and buffer from the check's settings.
        return "  " + (check.enabled() ? "&a●" : "&8●") + " &f" + check.id()
                + " &7" + label(who, "admin.check.weight", "weight") + " " + check.settings().weight()
                + " &8| &7" + label(who, "admin.check.buffer", "buffer") + " " + check.settings().buffer()
                + "  " + detail + " " + toggle;
    }

    /** {@code /sbl check <id> [on|off]} */
    private void check(CommandCtx ctx) {
        // The check id is required; without it only the usage line is sent.
        if (!ctx.has(1)) {
            ctx.msg("admin.usage-check", "label", blocker.labels().label("admin"));
            return;
        }
        Check check = blocker.checks().byId(ctx.str(1));
        if (check == null) {
            ctx.msg("admin.unknown-check", "id", Text.escape(ctx.str(1)));
            return;
        }
        CommandSender who = ctx.sender();

        // A third argument turns inspection into a toggle and needs the extra checks permission.
        // The toggle is not persisted, as the log line states.
        if (ctx.has(2)) {
            ctx.require("shadowblocker.admin.checks");
            String state = ctx.lower(2, "");
            // on and true enable, off and false disable; any other word fails both tests and
            // prints the usage instead of changing the check.
            boolean enable = state.equals("on") || state.equals("true");
            boolean disable = state.equals("off") || state.equals("false");
            if (!enable && !disable) {
                ctx.msg("admin.usage-check", "label", blocker.labels().label("admin"));
                return;
            }
            // The id is taken from the resolved check rather than from the typed argument, so the
            // toggle and the log use the registered form.
            blocker.checks().toggle(check.id(), enable);
            ctx.msg(enable ? "admin.check-enabled" : "admin.check-disabled", "id", check.id());
            blocker.logger().info((enable ? "Enabled" : "Disabled") + " check " + check.id()
                    + " (requested by " + who.getName() + ", this session only: write it in checks.yml to keep it)");
            return;
        }

        // Without a state argument, the full card is shown: family, state, description, known
        // false positives and tuning.
        ctx.msg("admin.check-header", "id", check.id(),
                "family", label(who, check.type().messageKey(), check.type().label()),
                "state", check.enabled() ? label(who, "admin.check.on", "on") : label(who, "admin.check.off", "off"));
        ctx.msg("admin.check-description", "text", label(who, check.descriptionKey(), check.description()));
        ctx.msg("admin.check-falsepositives", "text", label(who, check.falsePositivesKey(), check.falsePositives()));
        ctx.msg("admin.check-tuning", "weight", String.valueOf(check.settings().weight()),
                "buffer", String.valueOf(check.settings().buffer()));

        // Parameters as a comma-joined key=value line.
        Map<String, Double> numbers = check.settings().numbers();
        if (!numbers.isEmpty()) {
            StringBuilder text = new StringBuilder();
            // Entries are joined in the map's iteration order. For limit=0.5 and max=3.0, the line
            // reads limit=0.5, max=3.0, with colour codes between.
            numbers.forEach((key, value) -> {
                if (text.length() > 0) text.append("&7, ");
                text.append("&f").append(key).append("&7=").append("&f").append(value);
            });
            ctx.raw("  &7" + text);
        }
        // The worlds line appears only when the check has worlds where it is switched off.
        if (!check.settings().disabledWorlds().isEmpty()) {
            ctx.msg("admin.check-worlds", "worlds", String.join(", ", check.settings().disabledWorlds()));
        }
    }

    // -- players --

    /** {@code /sbl player <name>}: score, history and exemptions at a glance. */
    private void player(CommandCtx ctx) {
        // target accepts an exact or partial name and has already told the sender if nobody
        // matched.
        Player target = target(ctx);
        if (target == null) return;
        // An online player may still have no Tracked record, which is reported rather than
        // dereferenced.
        Tracked data = blocker.players().of(target);
        if (data == null) {
            ctx.msg("admin.not-tracked", "player", target.getName());
            return;
        }

        CommandSender who = ctx.sender();
        Locale locale = blocker.messages().locale(who);
        // One timestamp serves both the total and the per-check snapshot, so the two agree on the
        // decay applied.
        long now = System.currentTimeMillis();
        ctx.msg("admin.player-header", "player", target.getName());
        // Rounded to whole points in the viewer's locale; a total of 12.6 prints as 13.
        line(ctx, "score", "Score", String.format(locale, "%.0f", data.score().total(now)));
        line(ctx, "violations", "Violations", String.valueOf(data.score().totalHits()));
        line(ctx, "ping", "Ping", data.ping() + " ms");

        // Points per check.
        Map<String, Double> ledger = data.score().snapshot(now);
        // An empty ledger means no check currently holds points, shown as a clean message rather
        // than an empty list.
        if (ledger.isEmpty()) {
            ctx.msg("admin.player-clean");
        } else {
            ledger.forEach((check, weight) -> ctx.raw("  &f" + check + " &7"
                    + String.format(locale, "%.0f", weight) + " " + label(who, "admin.points", "points")));
        }

        List<ExemptReason> reasons = data.exemptions().allActive(now);
        line(ctx, "exemptions", "Exemptions",
                reasons.isEmpty() ? label(who, "admin.status.none", "none") : reasons(who, reasons));
        if (data.exemptByPermission()) ctx.msg("admin.player-bypass");
        // Any non-zero bit in the suite mask counts as suspended; the individual bits are not
        // shown here.
        if (data.suiteSuspendedMask() != 0) ctx.msg("admin.player-suite-suspended");

        // Actions, as buttons rather than commands to remember.
        String label = blocker.labels().label("admin");
        // The three buttons run the violations, tp and clear subcommands for this player. The
        // clear button's tip states that evidence survives.
        ctx.raw(Buttons.run(label(who, "alert.button.evidence", "&b[ EVIDENCE ]"),
                label + " violations " + target.getName(),
                label(who, "alert.button.evidence-tip", "Their latest violations")) + "  "
                + Buttons.run(label(who, "alert.button.teleport", "&e[ GO ]"),
                label + " tp " + target.getName(),
                label(who, "alert.button.teleport-tip", "Teleport to them"))
                + "  " + Buttons.run(label(who, "alert.button.clear", "&a[ ARCHIVE ]"),
                label + " clear " + target.getName(),
                label(who, "alert.button.clear-tip", "Clears the score, evidence stays")));
    }

    // -- evidence --

    /** {@code /sbl violations [player]}: the most recent violations. */
    private void violations(CommandCtx ctx) {
        ctx.require("shadowblocker.admin.evidence");
        CommandSender who = ctx.sender();

        // With a name, only that player's entries are fetched; the name must match exactly, unlike
        // target, which also accepts partial names.
        List<Evidence> recent;
        if (ctx.has(1)) {
            Player target = Bukkit.getPlayerExact(ctx.str(1));
            if (target == null) {
                ctx.msg("command.unknown-player", "name", Text.escape(ctx.str(1)));
                return;
            }
            // Both branches cap the listing at 15 entries.
            recent = blocker.evidence().of(target.getUniqueId(), 15);
            ctx.msg("admin.violations-header-player", "player", target.getName());
        } else {
            recent = blocker.evidence().recent(15);
            ctx.msg("admin.violations-header");
        }

        if (recent.isEmpty()) {
            ctx.msg("admin.violations-empty");
            return;
        }

        String label = blocker.labels().label("admin");
        for (Evidence evidence : recent) {
            // Each row's OPEN button runs the evidence subcommand with this entry's id.
            ctx.raw("  &8#" + evidence.id() + " &7" + evidence.when()
                    + " &f" + evidence.playerName() + " &7" + evidence.checkId()
                    + " &8" + measurement(who, evidence) + "  "
                    + Buttons.run(label(who, "admin.button.open", "&b[ OPEN ]"),
                            label + " evidence " + evidence.id(),
                            label(who, "admin.button.open-tip", "The full context of this violation")));
        }
    }

    /** {@code /sbl evidence <id>}: the full context of one violation. */
    private void evidence(CommandCtx ctx) {
        ctx.require("shadowblocker.admin.evidence");
        if (!ctx.has(1)) {
            ctx.msg("admin.usage-evidence", "label", blocker.labels().label("admin"));
            return;
        }
        // A non-numeric id becomes -1 through intOr. The search then finds nothing and the missing
        // message reports -1.
        long id = ctx.intOr(1, -1);

        // Searched only among the entries still held in memory.
        Evidence found = null;
        // Asking for memoryCap entries returns everything currently held, which is scanned
        // linearly for the id. Entries no longer in memory are reported as missing.
        for (Evidence candidate : blocker.evidence().recent(blocker.evidence().memoryCap())) {
            if (candidate.id() == id) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            ctx.msg("admin.evidence-missing", "id", String.valueOf(id));
            return;
        }

        CommandSender who = ctx.sender();
        Locale locale = blocker.messages().locale(who);
        ctx.msg("admin.evidence-header",
                "id", String.valueOf(found.id()), "player", found.playerName(), "check", found.checkId());
        ctx.msg("admin.evidence-measure", "text", measurement(who, found));
        // The location is rendered in the viewer's locale.
        ctx.msg("admin.evidence-where", "text", found.where(locale), "when", found.when());
        // Context keys are labelled under evidence.context.<key>, falling back to the raw key.
        // Values pass through value for yes/no/none, then get escaped so stored text cannot inject
        // colour codes.
        found.context().forEach((key, value) ->
                ctx.raw("  &7" + label(who, "evidence.context." + key, key) + ": &f"
                        + Text.escape(value(who, value))));
    }

    /** {@code /sbl export <player>}: writes the player's evidence to a file. */
    private void export(CommandCtx ctx) {
        ctx.require("shadowblocker.admin.evidence");
        // Export is a licensed feature; when the licence check fails, the handler stops without
        // resolving the player.
        if (!blocker.license().require(ctx.sender(), "license.feature.export")) return;

        Player target = target(ctx);
        if (target == null) return;
        // Up to 500 entries are written. A null file means there was nothing to write and is
        // reported as empty.
        File file = blocker.evidence().export(target.getUniqueId(), target.getName(), 500);
        if (file == null) {
            ctx.msg("admin.export-empty", "player", target.getName());
            return;
        }
        ctx.msg("admin.export-done", "player", target.getName(), "file", file.getName());
    }

    /** Resets the score and buffers. The evidence stays. */
    private void clear(CommandCtx ctx) {
        Player target = target(ctx);
        if (target == null) return;
        Tracked data = blocker.players().of(target);
        if (data == null) {
            ctx.msg("admin.not-tracked", "player", target.getName());
            return;
        }

        // Score, buffers and the punished flag are all reset. Evidence is left as is, so
        // violations and export still show past entries.
        data.score().clear();
        data.resetBuffers();
        data.resetPunished();
        ctx.msg("admin.cleared", "player", target.getName());
        blocker.logger().info("Score of " + target.getName() + " cleared by " + ctx.sender().getName()
                + ". The evidence stays in the log.");
    }

    private void teleport(CommandCtx ctx) {
        // The sender must be a player here, since its own entity is teleported.
        Player self = ctx.player();
        Player target = target(ctx);
        if (target == null) return;
        Location destination = target.getLocation();
        // The teleport is queued on the scheduler for the sender's entity, using the location read
        // when the command ran.
        blocker.scheduler().entity(self, () -> self.teleportAsync(destination));
        ctx.msg("admin.teleported", "player", target.getName());
    }

    /** {@code /sbl punish <mute|jail|ban|kick> <player>}: the fast path, behind a confirmation. */
    private void punish(CommandCtx ctx) {
        ctx.require("shadowblocker.admin.punish");
        // Both the kind and the player name are required before anything is resolved.
        if (!ctx.has(1) || !ctx.has(2)) {
            ctx.msg("admin.usage-punish", "label", blocker.labels().label("admin"));
            return;
        }

        String kind = ctx.lower(1, "");
        Player target = Bukkit.getPlayerExact(ctx.str(2));
        if (target == null) {
            ctx.msg("command.unknown-player", "name", Text.escape(ctx.str(2)));
            return;
        }

        // Only the four known kinds map to an action name; anything else yields null and the usage
        // line.
        String action = switch (kind) {
            case "mute" -> "MUTE";
            case "jail" -> "JAIL";
            case "ban" -> "BAN";
            case "kick" -> "KICK";
            default -> null;
        };
        if (action == null) {
            ctx.msg("admin.usage-punish", "label", blocker.labels().label("admin"));
            return;
        }

        // Mute, jail and ban depend on the basics integration; a kick is done directly and works
        // without it.
        if (!action.equals("KICK") && !blocker.basics().available()) {
            ctx.msg("admin.punish-no-basics", "action", action.toLowerCase(Locale.ROOT),
                    "status", blocker.basics().status());
            return;
        }

        CommandSender who = ctx.sender();

        // The reason is taken from the player's evidence.
        Tracked data = blocker.players().of(target);
        // An untracked target is shown with a score of 0 in the prompt.
        double score = data == null ? 0 : data.score().total(System.currentTimeMillis());
        // The reason is computed once, before the prompt, so the confirmed action uses the text
        // the sender saw.
        String reason = reasonFor(target);

        // The action runs only in the callback handed to the confirmation service, with the prompt
        // arguments passed as name and value pairs.
        blocker.confirmations().ask(who, "admin.punish-confirm",
                new Object[]{"action", action.toLowerCase(Locale.ROOT), "player", target.getName(),
                        "score", String.format(blocker.messages().locale(who), "%.0f", score), "reason", reason},
                () -> {
                    // The ternary ensures defaultDuration and the jail cell are evaluated only for
                    // mute, jail and ban, never for a kick.
                    boolean done = action.equals("KICK") ? kick(target, reason)
                            : blocker.basics().punish(action, target, who, reason,
                                    defaultDuration(action), blocker.settings().jailCell());
                    // Success is reported and logged only when the chosen path returns true;
                    // otherwise the sender is told which action failed.
                    if (done) {
                        blocker.messages().send(who, "admin.punish-done",
                                "action", action.toLowerCase(Locale.ROOT), "player", target.getName());
                        blocker.logger().info(who.getName() + " applied " + action + " to "
                                + target.getName() + " - " + reason);
                    } else {
                        blocker.messages().send(who, "admin.punish-failed",
                                "action", action.toLowerCase(Locale.ROOT));
                    }
                });
    }

    /**
     * The kick message is rendered for the target, and this path always reports success.
     */
    private boolean kick(Player target, String reason) {
        target.kick(blocker.messages().render(target, "punish.kicked", "reason", reason));
        return true;
    }

    /** Default lengths for mute, jail and ban. */
    private Duration defaultDuration(String action) {
        // Mute lasts one hour, jail thirty minutes and ban seven days. A kick has no length, hence
        // null.
        return switch (action) {
            case "MUTE" -> Duration.ofHours(1);
            case "JAIL" -> Duration.ofMinutes(30);
            case "BAN" -> Duration.ofDays(7);
            default -> null;                                              // a kick
        };
    }

    /** A reason taken from the player's first evidence entry, so nobody has to invent one. */
    private String reasonFor(Player target) {
        // Only one entry is requested; with none, the configured default reason is used.
        List<Evidence> latest = blocker.evidence().of(target.getUniqueId(), 1);
        if (latest.isEmpty()) {
            return blocker.messages().label("punish.default-reason", "disallowed behaviour");
        }
        Evidence top = latest.get(0);
        // The reason is rendered in the server's default locale rather than the sender's, since it
        // goes to the target and the log.
        Locale locale = blocker.messages().defaultJavaLocale();
        String unit = blocker.messages().label(top.unitKey(), top.unit());
        return top.checkId() + " (" + top.measurement(locale, unit, ViolationNarrator.labels(blocker)) + ")";
    }

    // -- alerts --

    private void alerts(CommandCtx ctx) {
        // Only players can toggle alerts. The toggle returns the new state, which picks the reply.
        Player who = ctx.player();
        boolean on = blocker.alerts().toggle(who);
        ctx.msg(on ? "admin.alerts-on" : "admin.alerts-off");
    }

    /** Observation mode: measure without punishing. */
    private void observe(CommandCtx ctx) {
        CommandSender who = ctx.sender();
        // With no argument, the current observation state is reported and nothing changes.
        if (!ctx.has(1)) {
            ctx.msg("admin.observe-state", "state",
                    blocker.punishments().observationOnly()
                            ? label(who, "admin.check.on", "on") : label(who, "admin.check.off", "off"));
            return;
        }
        String state = ctx.lower(1, "");
        // Any word other than on or true switches observation off, so "off", "false" and unknown
        // words all disable it.
        boolean on = state.equals("on") || state.equals("true");

        blocker.punishments().observationOnly(on);
        ctx.msg(on ? "admin.observe-on" : "admin.observe-off");
        // Logged as a warning because observation mode changes whether punishments apply; the
        // change lasts only for this session.
        blocker.logger().warning("Observation mode " + (on ? "ON" : "OFF")
                + " requested by " + who.getName()
                + " (this session only: set punishments.enabled in config.yml to keep it)");
    }

    // -- exemption --

    private void exempt(CommandCtx ctx) {
        Player target = target(ctx);
        if (target == null) return;
        Tracked data = blocker.players().of(target);
        if (data == null) {
            ctx.msg("admin.not-tracked", "player", target.getName());
            return;
        }

        CommandSender who = ctx.sender();
        long now = System.currentTimeMillis();
        ctx.msg("admin.exempt-header", "player", target.getName());
        // Permission exemption is reported separately from the timed reasons below.
        if (data.exemptByPermission()) ctx.msg("admin.exempt-permission");

        List<ExemptReason> reasons = data.exemptions().allActive(now);
        if (reasons.isEmpty()) {
            ctx.msg("admin.exempt-none");
        } else {
            for (ExemptReason reason : reasons) {
                // Remaining time is printed in raw milliseconds as returned by remaining.
                ctx.raw("  &f" + label(who, reason.messageKey(), reason.label()) + " &7"
                        + label(who, "admin.exempt-remaining", "for another") + " &f"
                        + data.exemptions().remaining(reason, now) + " ms");
            }
        }

        // When the suite has suspended the player, every suite rule is listed for context.
        if (data.suiteSuspendedMask() != 0) {
            ctx.msg("admin.exempt-suite");
            for (String rule : blocker.suite().rules()) ctx.raw("  &7" + rule);
        }
    }

    // -- interface --

    private void menu(CommandCtx ctx) {
        Player who = ctx.player();
        // Without a second argument, the violations menu opens.
        switch (ctx.lower(1, "violations")) {
            case "checks" -> new ChecksMenu(blocker, who).open();
            case "player" -> {
                // The player menu defaults to the sender when no name is given; a given name must
                // match exactly.
                Player target = ctx.has(2) ? Bukkit.getPlayerExact(ctx.str(2)) : who;
                if (target == null) {
                    ctx.msg("command.unknown-player", "name", Text.escape(ctx.str(2)));
                    return;
                }
                new PlayerMenu(blocker, who, target).open();
            }
            default -> new ViolationsMenu(blocker, who).open();
        }
    }

    private void reload(CommandCtx ctx) {
        ctx.require("shadowblocker.reload");
        // Reloading replaces the settings, so values already copied into each Tracked record are
        // refreshed afterwards.
        blocker.reload();
        // Refresh the permission exemption and score decay of every tracked player.
        for (Player online : Bukkit.getOnlinePlayers()) {
            Tracked data = blocker.players().of(online);
            if (data == null) continue;
            // Both the permission exemption and the score decay rate are re-applied, so a changed
            // setting affects players who are already online.
            data.exemptByPermission(blocker.fullyExempt(online));
            data.score().decayPerMinute(blocker.settings().scoreDecayPerMinute());
        }
        // Copied into a new list so that adding the check problems does not modify the config
        // service's own list.
        List<String> problems = new ArrayList<>(blocker.configs().problems());
        problems.addAll(blocker.checks().problems());
        // The count is printed first, then every problem, escaped.
        ctx.msg("admin.reloaded", "problems", String.valueOf(problems.size()));
        for (String problem : problems) {
            ctx.raw("&c " + Text.escape(problem));
        }
    }

    // -- licence --

    private void license(CommandCtx ctx) {
        ctx.require("shadowblocker.admin.license");
        LicenseService license = blocker.license();

        switch (ctx.lower(1, "")) {
            case "claim" -> {
                // claim takes a single word, and activate takes every remaining argument from the
                // third on.
                if (!ctx.has(2)) { ctx.msg("license.claim-usage", "label", blocker.labels().label("admin")); return; }
                license.claim(ctx.sender(), ctx.str(2));
            }
            case "activate" -> {
                if (!ctx.has(2)) { ctx.msg("license.activate-usage", "label", blocker.labels().label("admin")); return; }
                // The result either carries the activated licence for display or a status whose
                // name explains the failure.
                LicenseKey.Result result = license.activate(ctx.rest(2));
                if (result.ok()) {
                    ctx.msg("license.activate-ok", "licence", result.license().describe());
                } else {
                    ctx.msg("license.activate-failed", "reason", result.status().name());
                }
            }
            case "refresh" -> {
                license.reload();
                ctx.msg("license.refreshed");
            }
            // Any unrecognised or missing action shows the licence summary.
            default -> {
                // Tier, state, key, fingerprint and limits.
                ctx.msg("license.info-header");
                ctx.msg("license.info-tier", "tier", license.tier().name(), "state", license.state().name());
                License current = license.license();
                // No licence is shown as a dash.
                ctx.msg("license.info-licence", "licence", current == null ? "-" : current.describe());
                ctx.msg("license.info-key", "key", license.maskedKey());
                ctx.msg("license.info-fingerprint", "value", license.fingerprint());
                Limits limits = license.limits();
                ctx.msg("license.info-limits",
                        "evidence", Limits.describe(limits.maxEvidence()),
                        "punish", yesNo(ctx.sender(), limits.autoPunish()),
                        "requests", yesNo(ctx.sender(), limits.controlRequests()));
            }
        }
    }

    /**
     * There is no permission check beyond the command's own.
     */
    private void errors(CommandCtx ctx) {
        List<ErrorReporter.Report> recent = blocker.errors().recent();
        if (recent.isEmpty()) {
            ctx.msg("admin.errors-empty");
            return;
        }
        ctx.msg("admin.errors-header", "count", String.valueOf(recent.size()));
        int shown = 0;
        for (ErrorReporter.Report report : recent) {
            // The counter is checked before the increment, so reports 0 to 9 print and the
            // eleventh stops the loop; the header still shows the full count.
            if (shown++ >= 10) break;
            ctx.raw("  &8[" + report.id() + "] &7" + report.context() + " &f" + report.message());
        }
    }

    // -- helpers --

    private Player target(CommandCtx ctx) {
        // Tells the sender the usage or the unknown name itself, so callers only need to stop on
        // null.
        if (!ctx.has(1)) {
            ctx.msg("admin.usage-player", "label", blocker.labels().label("admin"));
            return null;
        }
        Player target = Bukkit.getPlayerExact(ctx.str(1));
        // The exact name is tried first so that a full name is not captured by a longer partial
        // match.
        if (target == null) target = Bukkit.getPlayer(ctx.str(1)); // partial name match
        if (target == null) {
            ctx.msg("command.unknown-player", "name", Text.escape(ctx.str(1)));
            return null;
        }
        return target;
    }

    /**
     * Every translatable string goes through here with an English fallback, localised for the
     * sender.
     */
    private String label(CommandSender to, String key, String fallback) {
        return blocker.messages().label(to, key, fallback);
    }

    private String measurement(CommandSender to, Evidence evidence) {
        // The measurement gets the sender's locale, the localised unit, and a lookup that resolves
        // any further labels for the same sender.
        return evidence.measurement(blocker.messages().locale(to),
                label(to, evidence.unitKey(), evidence.unit()), (key, fallback) -> label(to, key, fallback));
    }

    /** Stored yes/no/none values in the viewer's language. */
    private String value(CommandSender to, String raw) {
        // Only the exact lower-case words are translated; any other stored value is returned
        // unchanged.
        if ("yes".equals(raw)) return label(to, "common.yes", "yes");
        if ("no".equals(raw)) return label(to, "common.no", "no");
        if ("none".equals(raw)) return label(to, "admin.status.none", "none");
        return raw;
    }

    private String yesNo(CommandSender to, boolean flag) {
        return flag ? label(to, "common.yes", "yes") : label(to, "common.no", "no");
    }

    /**
     * Joins the localised reason names with commas; callers pass a non-empty list and handle the
     * empty case themselves.
     */
    private String reasons(CommandSender to, List<ExemptReason> reasons) {
        StringBuilder out = new StringBuilder();
        for (ExemptReason reason : reasons) {
            if (out.length() > 0) out.append(", ");
            out.append(label(to, reason.messageKey(), reason.label()));
        }
        return out.toString();
    }

    // -- completion --

    @Override
    protected List<String> complete(CommandCtx ctx, int argIndex, String partial) {
        // Position 0 is the subcommand itself, and the list is returned whatever has been typed.
        if (argIndex <= 0) {
            return List.of("status", "checks", "check", "player", "violations", "evidence", "export",
                    "clear", "tp", "punish", "alerts", "observe", "exempt", "menu", "reload", "license", "errors", "help");
        }
        String sub = ctx.lower(0, "");
        return switch (sub) {
            // The first argument of check completes to check ids, and any later one to on or off.
            case "check" -> argIndex == 1 ? checkIds() : List.of("on", "off");
            case "checks" -> List.of("movement", "combat", "interaction", "packet");
            case "player", "violations", "clear", "tp", "export", "exempt" -> names();
            // punish completes the kind first, then online player names.
            case "punish" -> argIndex == 1 ? List.of("mute", "jail", "ban", "kick") : names();
            case "observe" -> List.of("on", "off");
            case "license" -> List.of("claim", "activate", "refresh");
            case "menu", "gui" -> List.of("violations", "checks", "player");
            default -> List.of();
        };
    }

    /**
     * Built fresh on each completion request, so it reflects checks currently registered.
     */
    private List<String> checkIds() {
        List<String> ids = new ArrayList<>();
        for (Check check : blocker.checks().all()) ids.add(check.id());
        return ids;
    }

    /**
     * Only online players are offered, matching the handlers that look players up among those
     * online.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(online.getName());
        }
        return names;
    }
}
