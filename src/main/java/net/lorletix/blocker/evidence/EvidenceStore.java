/*
 * Keeps violation evidence in a newest-first in-memory deque sized by the license, can copy each
 * record to a database table on an async task, and writes records out as text files. record
 * assigns the id, pushes the piece into memory and queues the insert. The readers (recent, of and
 * summary) lock the same deque. of tops up the memory hits from the database and drops duplicates.
 * The context map goes to the database as one delimited string through flatten and comes back
 * through expand, so the two must agree on separators. reload sets the memory cap from the current
 * license and settings.
 */
package net.lorletix.blocker.evidence;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.alert.ViolationNarrator;
import net.lorletix.blocker.check.CheckType;
import net.lorletix.blocker.core.util.Ids;
import net.lorletix.blocker.license.Limits;

/**
 * The evidence of every violation.
 *
 * Three places:
 *  - memory: the recent ones, capped by the license limits;
 *  - database: when the license allows it, so they live past a restart;
 *  - files: a .txt per violation, and a complete per-player archive on demand.
 */
public final class EvidenceStore {

    private final BlockerCore core;

    /**
     * Newest first: record adds at the head and trimming drops from the tail, so the oldest
     * entries go first. Every access locks on this deque itself.
     */
    private final Deque<Evidence> recent = new ArrayDeque<>();

    /**
     * Source of the in-memory ids. The first recorded piece gets 1, and numbering starts over for
     * each new store.
     */
    private final AtomicLong    counter = new AtomicLong();

    /** The cap of the memory. */
    private volatile int        memoryCap = 50;

    public EvidenceStore(BlockerCore core) {
        this.core = core;
    }

    public void reload() {
        Limits limits = core.license().limits();
        // With unlimited evidence the cap comes from the settings, otherwise from the license
        // maximum. For example, a license maximum of 200 caps memory at 200 entries whatever the
        // settings say.
        memoryCap = limits.unlimitedEvidence()
                ? core.settings().evidenceMemoryCap()
                : limits.maxEvidence();
        // Applies a lowered cap at once instead of waiting for the next record to shrink the
        // deque.
        trim();
    }

    /** Stores a piece of evidence: memory at once, database asynchronously. */
    public Evidence record(Evidence evidence) {
        // The caller's piece is not stored as it is. The stored copy carries the new id and is the
        // one returned, so callers should keep the return value.
        Evidence stored = evidence.withId(counter.incrementAndGet());

        // Insert and trim happen under one lock, so readers never see the deque above the cap.
        // With a cap of 50, the 51st record pushes out the oldest.
        synchronized (recent) {
            recent.addFirst(stored);
            while (recent.size() > memoryCap) recent.removeLast();
        }
        // The violation counts of requests.yml changed.
        core.control().changed();

        // The database copy needs both the license feature and a database object. Otherwise the
        // evidence lives only in memory until it is trimmed.
        if (core.license().feature("evidence log on the database",
                core.license().limits().evidenceOnDatabase())
                && core.database() != null) {

            // The insert runs off the calling thread, and a failure there is only noted, so record
            // never fails because of the database.
            core.scheduler().async(() -> write(stored));
        }

        return stored;
    }

    private void write(Evidence evidence) {
        try {
            // Columns and values are positional and must stay in the same order. A null player
            // UUID is stored as SQL null and the context map as one flattened string.
            core.database().insert("INSERT INTO " + core.database().tEvidence
                    + " (ts, uuid, name, check_id, check_type, reason,"
                    + " measured, expected, threshold_value, unit, score_after,"
                    + " world, x, y, z, context) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    evidence.time(),
                    evidence.player() == null ? null : evidence.player().toString(),
                    evidence.playerName(),
                    evidence.checkId(),
                    evidence.type().name(),
                    evidence.reasonKey(),
                    evidence.measured(),
                    evidence.expected(),
                    evidence.threshold(),
                    evidence.unit(),
                    evidence.scoreAfter(),
                    evidence.world(),
                    evidence.x(),
                    evidence.y(),
                    evidence.z(),
                    flatten(evidence.context()));

        } catch (Exception failure) {
            // The error is noted and not rethrown; this runs on an async task with no caller to
            // report to.
            core.errors().note("evidence log", "could not write a piece of evidence: "
                    + failure.getMessage());
        }
    }

    /* ===== Reading ===== */

    /** The most recent pieces of evidence, from memory. */
    public List<Evidence> recent(int limit) {
        synchronized (recent) {
            // Sizing by the smaller of limit and current size avoids a large allocation when limit
            // is large.
            List<Evidence> out = new ArrayList<>(Math.min(limit, recent.size()));
            for (Evidence evidence : recent) {
                // Iteration starts at the head, so the list is newest first; a limit of 0 gives an
                // empty list.
                if (out.size() >= limit) break;
                out.add(evidence);
            }
            return out;
        }
    }

    /** The evidence of a player - from memory when it is enough, from the database when it goes further. */
    public List<Evidence> of(UUID player, int limit) {
        List<Evidence> out = new ArrayList<>();

        synchronized (recent) {
            for (Evidence evidence : recent) {
                if (out.size() >= limit) break;
                // Only this player's pieces are kept, newest first. player must not be null, and
                // memory entries with a null player never match.
                if (player.equals(evidence.player())) out.add(evidence);
            }
        }
        // When memory alone fills the limit, the database is not touched.
        if (out.size() >= limit) return out;

        // Without the database log, the memory hits are the whole answer, even if there are fewer
        // than limit.
        if (!core.license().limits().evidenceOnDatabase() || core.database() == null) {
            return out;
        }

        try {
            // Asks for up to limit rows, newest first, even though some may already be in memory;
            // merge filters those out.
            List<Evidence> fromDisk = core.database().query(
                    "SELECT * FROM " + core.database().tEvidence
                            + " WHERE uuid = ? ORDER BY ts DESC LIMIT ?",
                    EvidenceStore::read, player.toString(), limit);

            return merge(out, fromDisk, limit);

        } catch (Exception failure) {
            core.errors().note("evidence log", "read failed: " + failure.getMessage());
            // On a read failure the memory hits are still returned, not an empty list.
            return out;
        }
    }

    /** How many violations a player has in the log - -1 when the database log is off. */
    public long countOf(UUID player) {
        // -1 means no count is available. That differs from 0, which means the log has no rows for
        // this player.
        if (!core.license().limits().evidenceOnDatabase() || core.database() == null) return -1;
        Long value = core.database().first(
                "SELECT COUNT(*) AS total FROM " + core.database().tEvidence
                        + " WHERE uuid = ?",
                rows -> rows.getLong("total"), player.toString());
        // Falls back to 0 when the query yields no value.
        return value == null ? 0 : value;
    }

    private static Evidence read(ResultSet rows) throws SQLException {
        String uuidText = rows.getString("uuid");
        // A missing or unknown stored type name falls back to MOVEMENT so that every row still
        // loads.
        CheckType type = CheckType.of(rows.getString("check_type"));
        // The id comes from the row's own id column, not the in-memory counter; the context column
        // goes back through expand.
        return new Evidence(
                rows.getLong("id"),
                rows.getLong("ts"),
                uuidText == null ? null : UUID.fromString(uuidText),
                rows.getString("name"),
                rows.getString("check_id"),
                type == null ? CheckType.MOVEMENT : type,
                rows.getString("reason"),
                rows.getDouble("measured"),
                rows.getDouble("expected"),
                rows.getDouble("threshold_value"),
                rows.getString("unit"),
                rows.getDouble("score_after"),
                rows.getString("world"),
                rows.getDouble("x"),
                rows.getDouble("y"),
                rows.getDouble("z"),
                expand(rows.getString("context")));
    }

    /** Unites memory and database without duplicates - the same event weighs once. */
    private static List<Evidence> merge(List<Evidence> memory, List<Evidence> disk, int limit) {
        // Memory hits keep their place at the front, and database rows are appended only while
        // there is room.
        List<Evidence> out = new ArrayList<>(memory);
        for (Evidence evidence : disk) {
            if (out.size() >= limit) break;
            boolean duplicate = false;
            for (Evidence kept : memory) {
                // Two pieces count as the same event when both timestamp and check id match. A
                // memory piece at ts 1000 for check fly hides a row with ts 1000 and check fly,
                // while a row at ts 1001 is kept. Rows are compared with memory pieces only.
                if (kept.time() == evidence.time() && kept.checkId().equals(evidence.checkId())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) out.add(evidence);
        }
        return out;
    }

    /* ===== Files ===== */

    /**
     * Writes the .txt of a piece of evidence, in a folder per day.
     */
    public File writeFile(Evidence evidence) {
        try {
            File folder = new File(core.configs().dataFolder(), "evidence");
            File day = new File(folder, LocalDate.now().toString());
            // One folder per local date under the data folder's evidence directory. If it cannot
            // be created, the method returns null instead of throwing.
            if (!day.exists() && !day.mkdirs()) return null;

            // When Ids.file gives null for the player name, a fixed fallback name is used instead.
            String name = Ids.file(evidence.playerName());
            if (name == null) name = "sconosciuto";

            // The id and the time set each piece's file apart, since ids start over at every
            // start. For example, id 42 at 1700000000000, player Steve and check speed give
            // 42-1700000000000-Steve-speed.txt, if Ids.file leaves those unchanged.
            File file = new File(day, evidence.id() + "-" + evidence.time() + "-" + name + "-"
                    + Ids.file(evidence.checkId()) + ".txt");

            // The text uses the narrator's labels and the default message locale.
            Files.writeString(file.toPath(),
                    evidence.fullText(ViolationNarrator.labels(core), locale()),
                    StandardCharsets.UTF_8);
            return file;

        } catch (IOException failure) {
            core.errors().note("evidence log", "could not write the file: " + failure.getMessage());
            return null;
        }
    }

    /** Writes the complete archive of a player's evidence. */
    public File export(UUID player, String name, int limit) {
        // Goes through of, so the archive holds database rows when the log is on, not only memory.
        List<Evidence> all = of(player, limit);
        // With nothing to export the method returns null and creates no folder or file.
        if (all.isEmpty()) return null;

        try {
            File folder = new File(core.configs().dataFolder(), "evidence");
            if (!folder.exists() && !folder.mkdirs()) return null;

            String safe = Ids.file(name);
            // One file per player name per day, so a second export on the same day overwrites the
            // first.
            File file = new File(folder,
                    "export-" + (safe == null ? "sconosciuto" : safe) + "-" + LocalDate.now() + ".txt");

            Evidence.Labels labels = ViolationNarrator.labels(core);
            StringBuilder text = new StringBuilder();
            // Labels come from the messages with built-in fallbacks. The raw name appears in the
            // text, while the file name uses the sanitized form.
            text.append(core.messages().label("evidence.export.header", "Evidence collected by ShadowBlocker for")).append(' ').append(name).append('\n');
            text.append(core.messages().label("evidence.export.date", "Exported on")).append(' ').append(LocalDate.now()).append('\n');
            text.append(core.messages().label("evidence.export.count", "Violations in this file:")).append(' ').append(all.size()).append('\n');
            text.append("=".repeat(70)).append("\n\n");

            // Each piece is followed by a 70-dash line, matching the 70-character rule under the
            // header.
            for (Evidence evidence : all) {
                text.append(evidence.fullText(labels, locale())).append('\n');
                text.append("-".repeat(70)).append('\n');
            }

            Files.writeString(file.toPath(), text.toString(), StandardCharsets.UTF_8);
            return file;

        } catch (IOException failure) {
            core.errors().note("evidence log", "export failed: " + failure.getMessage());
            return null;
        }
    }

    /** Deletes the evidence older than N millis from the database. */
    public int purge(long olderThanMillis) {
        // Runs whenever a database object exists, whatever the license flag says.
        if (core.database() == null) return 0;
        // Rows with ts before now minus the given age are deleted, so an age of 86400000 keeps
        // only the last day's rows. The return value is the count the update reports.
        long cutoff = System.currentTimeMillis() - olderThanMillis;
        return core.database().update(
                "DELETE FROM " + core.database().tEvidence + " WHERE ts < ?", cutoff);
    }

    /**
     * All text files use the server's default message locale, not a per-player one.
     */
    private Locale locale() {
        return core.messages().defaultJavaLocale();
    }

    public void clearMemory() {
        // Only memory is emptied; database rows and files stay.
        synchronized (recent) { recent.clear(); }
    }

    private void trim() {
        // Same trimming as in record, used when the cap changes without a new record.
        synchronized (recent) {
            while (recent.size() > memoryCap) recent.removeLast();
        }
    }

    public int memorySize() {
        synchronized (recent) { return recent.size(); }
    }

    public int memoryCap() {
        return memoryCap;
    }

    /** The map of facts to a single piece of text - for the database. */
    static String flatten(Map<String, String> context) {
        // A null or empty map flattens to an empty string, which expand turns back into an empty
        // map.
        if (context == null || context.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : context.entrySet()) {
            if (out.length() > 0) out.append(" | ");
            // Keys and values go through clean first, so they cannot contain the pipe and equals
            // signs used as separators. For example, a=1 and b=x|y become a=1 | b=x/y.
            out.append(clean(entry.getKey())).append('=').append(clean(entry.getValue()));
        }
        // The result is cut at 3000 characters, which can end partway through an entry.
        if (out.length() > 3000) return out.substring(0, 3000);
        return out.toString();
    }

    static Map<String, String> expand(String flat) {
        Map<String, String> out = new LinkedHashMap<>();
        if (flat == null || flat.isBlank()) return out;
        // Splits on the bare pipe and trims each side, which undoes the spaced separator written
        // by flatten.
        for (String part : flat.split("\\|")) {
            int equals = part.indexOf('=');
            // Parts with no equals sign, or starting with one, are skipped. The first equals
            // splits key from value, and a repeated key keeps its last value.
            if (equals > 0) out.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
        }
        return out;
    }

    private static String clean(String value) {
        if (value == null) return "";
        // Null becomes empty, and newlines become spaces so each entry stays on one line.
        return value.replace('|', '/').replace('=', '-').replace('\n', ' ').trim();
    }

    /** How many pieces of evidence in memory each check has. */
    public Map<String, Integer> summary() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        synchronized (recent) {
            for (Evidence evidence : recent) {
                // Keys are lower-cased check ids in order of first appearance from newest down,
                // and the counts cover memory only.
                counts.merge(evidence.checkId().toLowerCase(Locale.ROOT), 1, Integer::sum);
            }
        }
        return counts;
    }
}
