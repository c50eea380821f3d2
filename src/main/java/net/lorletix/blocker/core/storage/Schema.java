package net.lorletix.blocker.core.storage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The schema of the evidence: the statements that create the tables, the version
 * of the schema itself, and the migrations that bring an older database up to
 * date.
 *
 * <p>The SQL is written so that both engines accept it: the columns have neither
 * native enums nor functional indexes, and the few differences live in this class
 * instead of leaking into the queries of the modules.</p>
 */
public final class Schema {

    /**
     * Version of the schema. Every time the layout of a table changes, the
     * constant rises and, in {@link #migrate}, the step that brings the previous
     * version up to date is added.
     */
    public static final int VERSION = 1;

    private Schema() {
    }

    /** The statements {@code CREATE TABLE} with the prefix of this server. */
    public static List<String> statements(Database db) {
        List<String> out = new ArrayList<>();
        // IF NOT EXISTS lets this run at every startup, but it never alters an existing table.
        // Layout changes need a step in migrate.
        out.add(("""
            CREATE TABLE IF NOT EXISTS %s (
                id              BIGINT       NOT NULL AUTO_INCREMENT,
                ts              BIGINT       NOT NULL,
                uuid            VARCHAR(36),
                name            VARCHAR(32),
                check_id        VARCHAR(64)  NOT NULL,
                check_type      VARCHAR(16)  NOT NULL,
                reason          VARCHAR(96),
                measured        DOUBLE       NOT NULL DEFAULT 0,
                expected        DOUBLE       NOT NULL DEFAULT 0,
                threshold_value DOUBLE       NOT NULL DEFAULT 0,
                unit            VARCHAR(48),
                score_after     DOUBLE       NOT NULL DEFAULT 0,
                world           VARCHAR(64),
                x               DOUBLE       NOT NULL DEFAULT 0,
                y               DOUBLE       NOT NULL DEFAULT 0,
                z               DOUBLE       NOT NULL DEFAULT 0,
                context         MEDIUMTEXT,
                PRIMARY KEY (id)
            )""").formatted(db.tEvidence));
        out.add(("""
            CREATE TABLE IF NOT EXISTS %s (
                mkey        VARCHAR(64)  NOT NULL,
                mvalue      VARCHAR(255),
                PRIMARY KEY (mkey)
            )""").formatted(db.tMeta));
        return out;
    }

    /**
     * Creates the indexes: before each {@code CREATE} it reads the ones that
     * already exist, so that an already initialized database is left alone and a
     * missing index is restored with no operator action.
     */
    public static void createIndexes(Database db, Connection c) throws SQLException {
        // The index names carry no table prefix, so existingIndexes collects the names on this
        // server's evidence table alone. If an index with the same name exists there, this one is
        // skipped.
        String[][] defs = {
            {"idx_sb_ev_player", db.tEvidence, "(uuid, ts)"},
            {"idx_sb_ev_time", db.tEvidence, "(ts)"},
            {"idx_sb_ev_check", db.tEvidence, "(check_id)"},
            {"idx_sb_ev_name", db.tEvidence, "(name)"}
        };
        Set<String> existing = existingIndexes(c, db.tEvidence);
        try (Statement st = c.createStatement()) {
            for (String[] d : defs) {
                // Both sides are compared in lowercase, because the engines may report index names
                // in different case.
                if (existing.contains(d[0].toLowerCase(Locale.ROOT))) {
                    continue;
                }
                try {
                    // Name, table and columns are concatenated into the SQL, so they come only
                    // from the fixed array above.
                    st.executeUpdate("CREATE INDEX " + d[0] + " ON " + d[1] + " " + d[2]);
                } catch (SQLException ignored) {
                    // an index that cannot be created is skipped
                }
            }
        }
    }

    /**
     * The names of the indexes already present on this table, in lowercase, read
     * from the metadata: a failure returns what was found so far.
     */
    private static Set<String> existingIndexes(Connection c, String table) {
        Set<String> found = new HashSet<>();
        try {
            DatabaseMetaData md = c.getMetaData();
            // "%" with type TABLE lists every table the connection can see, not only this
            // server's, so the others are skipped.
            try (ResultSet tables = md.getTables(null, null, "%", new String[]{"TABLE"})) {
                while (tables.next()) {
                    String t = tables.getString("TABLE_NAME");
                    if (t == null || !t.equalsIgnoreCase(table)) {
                        continue;
                    }
                    // unique=false returns non-unique indexes too. approximate=true lets the
                    // driver answer from cached statistics.
                    try (ResultSet idx = md.getIndexInfo(null, null, t, false, true)) {
                        while (idx.next()) {
                            String n = idx.getString("INDEX_NAME");
                            if (n != null) {
                                found.add(n.toLowerCase(Locale.ROOT));
                            }
                        }
                    } catch (SQLException ignored) {
                        // a single table with unreadable metadata: continues with the others
                    }
                }
            }
        } catch (SQLException ignored) {
            // metadata unavailable: the CREATEs proceed
        }
        return found;
    }

    /** Applies the migrations missing from the version saved in {@code meta}, then stores the version. */
    public static void migrate(Database db, Connection c) throws SQLException {
        int current = readVersion(db, c);
        // A stored version equal to or above VERSION is left as it is, so an older build never
        // lowers the version a newer one wrote.
        if (current >= VERSION) {
            return;
        }
        // v0 -> v1: the schema is new. The branches that bring an older version up
        // to date are added below as soon as there is a structure worth moving.
        writeVersion(db, c, VERSION);
    }

    private static int readVersion(Database db, Connection c) {
        try (PreparedStatement ps = c.prepareStatement("SELECT mvalue FROM " + db.tMeta + " WHERE mkey = ?")) {
            ps.setString(1, "schema_version");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // A non-numeric value throws NumberFormatException, which the catch below also
                    // treats as version 0.
                    return Integer.parseInt(rs.getString(1));
                }
            }
        } catch (Exception ignored) {
            // table missing or unreadable: it is treated as version 0
        }
        return 0;
    }

    /**
     * Both statements use the caller's connection and its commit mode. In auto-commit mode they
     * commit separately, so a failed insert leaves no version row, which reads back as 0.
     */
    private static void writeVersion(Database db, Connection c, int v) throws SQLException {
        // delete-then-insert: supported by both engines without vendor upsert syntax
        try (PreparedStatement del = c.prepareStatement("DELETE FROM " + db.tMeta + " WHERE mkey = ?")) {
            del.setString(1, "schema_version");
            del.executeUpdate();
        }
        try (PreparedStatement put = c.prepareStatement("INSERT INTO " + db.tMeta + " (mkey, mvalue) VALUES (?, ?)")) {
            put.setString(1, "schema_version");
            put.setString(2, String.valueOf(v));
            put.executeUpdate();
        }
    }

    /** Checks whether a column exists, for migrations that add one. */
    private static boolean hasColumn(Connection c, String table, String column) {
        try {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, table, column)) {
                if (rs.next()) {
                    return true;
                }
            }
            // one more attempt with uppercase names, for metadata stored that way
            try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(Locale.ROOT),
                column.toUpperCase(Locale.ROOT))) {
                return rs.next();
            }
        } catch (SQLException e) {
            // Any metadata error is reported as a missing column.
            return false;
        }
    }
}
