/*
 * Links this plugin's violations to ShadowControl along two separate reflective paths: the
 * SuiteControl service registered with Bukkit (installed, versionOf) and the plugin's own case
 * list reached through core() and tickets(). openRequest records a line in an in-memory list,
 * opens a case when the case list answers, alerts staff and asks the assistant asynchronously.
 * report and changed only mark the state dirty; flush, run on the async timer set up by start,
 * rewrites requests.yml from copies of the notes and requests. Both lists are guarded by their own
 * monitors because flush reads them off the main thread, and before detect runs both hooks are
 * null, so openRequest only writes the file line.
 */
package net.lorletix.blocker.integration;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.alert.ViolationNarrator;
import net.lorletix.blocker.evidence.Evidence;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The bridge with ShadowControl. It reads the SuiteControl service through
 * reflection, writes a summary in requests.yml for the panel, and, when a
 * violation is serious, opens a case in the staff list with the evidence.
 */
public final class ControlBridge {

    /**
     * Loaded with this plugin's class loader, so the lookup only succeeds when that class is
     * visible from here; any failure leaves suite null.
     */
    private static final String API = "net.lorletix.control.api.SuiteControl";
    /**
     * Day, month and time without a year, in the server's default zone; the formatter is
     * immutable, so the main thread and the async timer can share it.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd/MM HH:mm:ss").withZone(ZoneId.systemDefault());

    /** A line of the registry for the panel. */
    public record Note(long time, String kind, String text) {}

    private final BlockerCore core;
    /**
     * Newest at the head and capped at 200 by report; locked on itself because flush copies it
     * from the timer thread.
     */
    private final Deque<Note> notes = new ArrayDeque<>();
    /** The cases opened, most recent first, for requests.yml. */
    private final List<String> requests = new ArrayList<>();
    /** The last request, for the player, so as not to fill the list of cases. */
    private final Map<UUID, Long> lastRequest = new ConcurrentHashMap<>();
    /**
     * Set only when the service provider is found; installed and versionOf are resolved on the
     * provider's runtime class and used only while this is non-null.
     */
    private Object suite;
    private Method installed;
    private Method versionOf;
    /** The ShadowControl case list, if any. */
    private Object ticketStore;
    private Method openTicket;
    /**
     * Takes the values missing, panel only, panel + cases or file only, for display.
     */
    private String status = "missing";
    private boolean announced;
    /**
     * Set by openRequest, report and changed on the callers' threads and cleared by flush on the
     * timer thread, hence volatile.
     */
    private volatile boolean dirty;

    public ControlBridge(BlockerCore core) {
        this.core = core;
    }

    /** To be called at startup: detect and schedule the periodic writing. */
    public void start() {
        // Runs even when reports are off, so cases and the assistant keep working without the
        // periodic file.
        detect();
        if (!core.settings().controlReports()) {
            return;
        }
        long millis = core.settings().controlReportMillis();
        // The first write comes after one full period and then every period; each run returns at
        // once unless something changed.
        core.scheduler().asyncTimer(this::flush, millis, millis);
    }

    public void detect() {
        // Cleared first, so a second detect after ShadowControl was disabled does not keep handles
        // into it.
        suite = null;
        ticketStore = null;
        openTicket = null;
        try {
            Class<?> type = Class.forName(API);
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(type);
            // No registered provider leaves suite null, but the case list is still searched below.
            if (registration != null && registration.getProvider() != null) {
                suite = registration.getProvider();
                installed = suite.getClass().getMethod("installed", String.class);
                versionOf = suite.getClass().getMethod("versionOf", String.class);
            }
        } catch (Throwable notThere) {
            suite = null;
        }
        // The case list is found independently of the service, so either one alone is enough for
        // available to be true.
        findTickets();
        if (suite == null && ticketStore == null) {
            status = "missing";
            return;
        }
        // With suite found but no case list the status is panel only; with the case list it is
        // panel + cases whether or not the service was found.
        status = ticketStore != null ? "panel + cases" : "panel only";
        // The log line is written once per bridge, even across repeated detect calls.
        if (!announced) {
            announced = true;
            core.logger().info("ShadowControl found: serious violations open a case"
                    + (ticketStore == null ? " written in requests.yml (the case list is not answering)." : " in the staff list, with the evidence attached."));
        }
    }

    private void findTickets() {
        Plugin control = Bukkit.getPluginManager().getPlugin("ShadowControl");
        if (control == null || !control.isEnabled()) {
            return;
        }
        try {
            // Any missing method or thrown exception along core(), tickets() and open(Player,
            // String, String) leaves both case-list fields null.
            Object controlCore = control.getClass().getMethod("core").invoke(control);
            Object tickets = controlCore.getClass().getMethod("tickets").invoke(controlCore);
            if (tickets == null) {
                return;
            }
            Method open = tickets.getClass().getMethod("open", Player.class, String.class, String.class);
            // Lets invoke work even when the implementing class is not public.
            open.setAccessible(true);
            this.ticketStore = tickets;
            this.openTicket = open;
        } catch (Throwable different) {
            ticketStore = null;
            openTicket = null;
        }
    }

    public boolean available() {
        return suite != null || ticketStore != null;
    }

    public String status() {
        return status;
    }

    /** Is another plugin of the suite installed? */
    public boolean installed(String pluginId) {
        if (suite == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false.
            return Boolean.TRUE.equals(installed.invoke(suite, pluginId));
        } catch (Throwable changed) {
            // A failing call drops the service until the next detect; later calls return false at
            // once.
            suite = null;
            return false;
        }
    }

    public String versionOf(String pluginId) {
        if (suite == null) {
            return null;
        }
        try {
            Object value = versionOf.invoke(suite, pluginId);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable changed) {
            // Same as in installed: the service is dropped and this answers null until detect runs
            // again.
            suite = null;
            return null;
        }
    }

    /**
     * Opens a case for the staff for a serious violation.
     * Returns `false` if the licence does not allow it, or if for this player
     * a case was opened not long ago.
     */
    public boolean openRequest(Player player, Tracked data, Evidence evidence, double score, String reason) {
        if (player == null || evidence == null) {
            return false;
        }
        if (!core.license().feature("cases on ShadowControl", core.license().limits().controlRequests())) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long previous = lastRequest.get(player.getUniqueId());
        // With a cooldown of 60000 ms and a previous case at time t, a second one at t+30000 is
        // refused, while one at t+60000 passes.
        if (previous != null && now - previous < core.settings().requestCooldownMillis()) {
            return false;
        }
        // Stored before the case is opened, so an attempt counts toward the cooldown even if the
        // case list then fails; forget removes the entry.
        lastRequest.put(player.getUniqueId(), now);

        String summary = ViolationNarrator.summarise(core, evidence, data);
        // The question carries the full evidence text plus a Reason line when a reason is given;
        // the shorter summary goes to requests.yml and the staff alert.
        String question = evidence.fullText(ViolationNarrator.labels(core), locale())
                + (reason == null || reason.isBlank() ? "" : "\n" + core.messages().label("evidence.label.reason", "Reason") + ": " + reason);

        // The evidence file, only if evidence files are enabled.
        File file = core.settings().evidenceFiles() ? core.evidence().writeFile(evidence) : null;

        synchronized (requests) {
            // The line has the time, the check id in brackets, the player, the rounded score (87.6
            // becomes 88), the summary and the evidence file name when one was written.
            requests.add(0, WHEN.format(Instant.ofEpochMilli(now)) + " [" + evidence.checkId() + "]"
                    + " " + player.getName() + " score " + Math.round(score) + " | " + summary
                    + (file == null ? "" : " | evidence: " + file.getName()));
            // Keeps only the 100 newest, dropping from the tail.
            while (requests.size() > 100) {
                requests.remove(requests.size() - 1);
            }
        }
        dirty = true;

        boolean opened = false;
        if (openTicket != null) {
            try {
                Object ticket = openTicket.invoke(ticketStore, player, question, summary);
                // A null return means no case but keeps the hook; only an exception drops it.
                opened = ticket != null;
            } catch (Throwable different) {
                // The case list stopped answering: we drop it and keep
                // only the file.
                ticketStore = null;
                openTicket = null;
                // From now on cases go only to requests.yml, until detect finds the case list
                // again.
                status = "file only";
                core.errors().note("ShadowControl", "the case list stopped answering: " + different);
            }
        }
        // The where value tells staff whether the case reached the list or only the file.
        core.alerts().staff("alert.request-opened", "player", player.getName(), "summary", summary,
                "where", opened ? "pannello" : "requests.yml");
        askAssistant(player, data, evidence);
        // True once the line was recorded, even when the case list failed or returned nothing.
        return true;
    }

    /**
     * Asks the ShadowControl assistant for a summary of the case, sent to the
     * staff when it replies. Only if enabled in the settings, allowed by the
     * licence, and the assistant is ready and premium.
     */
    private void askAssistant(Player player, Tracked data, Evidence evidence) {
        if (!core.settings().aiSummary()) {
            return;
        }
        if (!core.license().limits().aiSummary()) {
            return;
        }
        Plugin control = Bukkit.getPluginManager().getPlugin("ShadowControl");
        if (control == null || !control.isEnabled()) {
            return;
        }
        // The reflective chain and the ask call run off the calling thread; the callback runs on
        // whatever thread the assistant uses.
        core.scheduler().async(() -> {
            try {
                Object controlCore = control.getClass().getMethod("core").invoke(control);
                Object ai = controlCore.getClass().getMethod("ai").invoke(controlCore);
                if (ai == null) {
                    return;
                }
                Method ready = ai.getClass().getMethod("ready");
                if (!Boolean.TRUE.equals(ready.invoke(ai))) {
                    return;
                }
                Method premium = ai.getClass().getMethod("premium");
                if (!Boolean.TRUE.equals(premium.invoke(ai))) {
                    // Without premium the staff keeps only the internal summary.
                    return;
                }
                Class<?> modeType = Class.forName("net.lorletix.control.ai.AiService$Mode",
                        false, control.getClass().getClassLoader());
                // The raw cast is needed because the enum type is only known at run time as
                // Class<?>.
                Object mode = Enum.valueOf((Class) modeType, "ASSISTANT");
                Method ask = ai.getClass().getMethod("ask", Player.class, String.class, modeType, Consumer.class);
                // Reads the reply accessor of the outcome; newlines become spaces so the staff
                // alert stays on one line.
                Consumer<Object> whenDone = outcome -> {
                    try {
                        if (outcome == null) {
                            return;
                        }
                        Object reply = outcome.getClass().getMethod("reply").invoke(outcome);
                        if (reply == null || String.valueOf(reply).isBlank()) {
                            return;
                        }
                        core.alerts().staff("alert.ai-summary", "player", player.getName(),
                                "summary", String.valueOf(reply).replace('\n', ' '));
                    } catch (Throwable ignored) {
                        // The staff already has the internal summary.
                    }
                };
                ask.invoke(ai, player, ViolationNarrator.prompt(core, evidence, data), mode, whenDone);
            } catch (Throwable different) {
                // Logged only at fine level, since the staff already received the internal
                // summary.
                core.logger().fine("Assistant not available for the summary: " + different);
            }
        });
    }

    /** To append one line to the registry read by the panel. */
    public void report(String kind, String text) {
        if (!core.settings().controlReports() || text == null) {
            return;
        }
        synchronized (notes) {
            notes.addFirst(new Note(System.currentTimeMillis(), kind, text));
            // Oldest notes leave from the tail once there are more than 200.
            while (notes.size() > 200) {
                notes.removeLast();
            }
        }
        dirty = true;
    }

    /** The counts changed (a new piece of evidence): the next periodic write goes out. */
    public void changed() {
        dirty = true;
    }

    public List<Note> recent(int limit) {
        synchronized (notes) {
            List<Note> out = new ArrayList<>(notes);
            // subList is taken from the copy, not from notes, so the caller can read it after the
            // lock is released.
            return out.size() <= limit ? out : out.subList(0, limit);
        }
    }

    /** Writes the summary where the panel looks for it. Asynchronous. */
    public void flush() {
        if (!dirty) {
            return;
        }
        // Cleared before writing, so a change made during the write sets it again and brings a new
        // write; a failed write is not repeated until something changes.
        dirty = false;
        try {
            List<Note> snapshot;
            // Copies are taken under each lock and the YAML is built outside it, so openRequest
            // and report are held up only for the copy.
            synchronized (notes) {
                snapshot = new ArrayList<>(notes);
            }
            List<String> openRequests;
            synchronized (requests) {
                openRequests = new ArrayList<>(requests);
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().setHeader(List.of(
                    "The ShadowBlocker summary, for the ShadowControl panel.",
                    "",
                    "How many violations, of what kind, and the cases opened with their",
                    "evidence. No IP address and no personal data: only what happened",
                    "and to whom.",
                    "",
                    "Rewritten in full every time. To switch it off:",
                    "integrations.shadowcontrol.reports: false"));
            yaml.set("updated", System.currentTimeMillis());
            yaml.set("plugin", "ShadowBlocker");
            yaml.set("version", core.version());
            yaml.set("license", core.license().tier().name());
            yaml.set("mode", core.punishments().observationOnly() ? "observation" : "active");
            yaml.set("checks.enabled", core.checks().enabledCount());
            yaml.set("checks.total", core.checks().total());
            yaml.set("players.tracked", core.players().size());
            yaml.set("evidence.memory", core.evidence().memorySize());
            yaml.set("packets", core.packets().status());
            // One key per check, holding its violation count.
            core.evidence().summary().forEach((check, count) -> yaml.set("violations." + check, count));

            List<String> lines = new ArrayList<>(snapshot.size());
            for (Note note : snapshot) {
                lines.add(WHEN.format(Instant.ofEpochMilli(note.time())) + " [" + note.kind() + "] " + note.text());
            }
            yaml.set("notes", lines);
            yaml.set("requests", openRequests);
            // The file is rewritten in full each time, replacing the previous content.
            yaml.save(new File(core.configs().dataFolder(), "requests.yml"));
        } catch (Throwable unwritable) {
            core.logger().fine("Cannot write requests.yml: " + unwritable);
        }
    }

    public void forget(UUID player) {
        // Removes the cooldown entry, so the player's next serious violation can open a case at
        // once.
        lastRequest.remove(player);
    }

    private Locale locale() {
        return core.messages().defaultJavaLocale();
    }

    public int requestCount() {
        synchronized (requests) {
            return requests.size();
        }
    }
}
