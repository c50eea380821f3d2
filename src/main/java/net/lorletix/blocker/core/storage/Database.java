package net.lorletix.blocker.core.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorletix.blocker.core.config.ConfigFile;
import net.lorletix.blocker.core.util.Ids;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.mariadb.jdbc.Driver;
import org.h2.api.ErrorCode;

import org.bukkit.plugin.Plugin;

/**
 * The database layer of the collection.
 *
 * <p>It connects to a shared MySQL or MariaDB server when one is configured and
 * reachable, and keeps a local H2 database in the plugin folder as the safety
 * net for everything else. Whichever engine answers, the rest of the plugin only
 * ever sees this class: the SQL stays the same, because the H2 database opens in
 * MySQL compatibility mode.</p>
 *
 * <p>A failed MySQL attempt falls back to H2 unless
 * {@code storage.fallback-to-local} is false.</p>
 */
public final class Database {

    private final HikariDataSource dataSource;
    private final Plugin plugin;
    private final boolean usingLocalFile;
    private final String description;
    private final boolean logSql;

    /** The evidence table, with the prefix of this server. */
    public final String tEvidence;
    /** The key-value table, with the prefix of this server. */
    public final String tMeta;

    public Database(Plugin plugin, ConfigFile cfg, boolean premium) {
        this.plugin = plugin;
        // The prefix is "sb_" unless configured, then passed through Ids.tablePrefix; if that
        // returns "sb_", the tables are sb_evidence and sb_meta.
        String prefix = Ids.tablePrefix(cfg == null ? "sb_" : cfg.getString("storage.table-prefix", "sb_"));
        this.logSql = cfg != null && cfg.getBool("logging.log-sql", false);
        this.tEvidence = prefix + "evidence";
        this.tMeta = prefix + "meta";

        boolean wantMysql = cfg != null && cfg.getBool("storage.mysql.enabled", false);
        // shared MySQL belongs to the Premium version: without it MySQL is
        // simply not opened, and the server stays on its own local database
        if (wantMysql && !premium) {
            wantMysql = false;
            plugin.getLogger().info("Storage: shared MySQL is part of the Premium version. "
                + "This server carries on with the local database, with all of its evidence.");
        }
        // Defaults to true, so a missing config or key still falls back to H2 when MySQL fails.
        boolean fallback = cfg == null || cfg.getBool("storage.fallback-to-local", true);

        HikariDataSource ds = null;
        boolean local = false;
        String desc = "";
        if (wantMysql) {
            try {
                ds = openMySql(cfg);
                desc = "MySQL/MariaDB " + cfg.getString("storage.mysql.host", "127.0.0.1")
                    + ":" + cfg.getInt("storage.mysql.port", 3306)
                    + "/" + cfg.getString("storage.mysql.database", "shadowblocker");
                plugin.getLogger().info("Storage: connected to " + desc + ".");
            } catch (Exception e) {
                if (!fallback) {
                    throw new IllegalStateException("MySQL is not answering and storage.fallback-to-local is false", e);
                }
                plugin.getLogger().warning("Storage: MySQL unreachable (" + describe(e)
                    + "); falling back to the local database.");
            }
        }
        // Reached both when MySQL was never wanted and when it failed with fallback allowed.
        if (ds == null) {
            ds = openLocalOrRecover(cfg);
            local = true;
            desc = "H2 local file (data/evidence.mv.db)";
        }
        this.dataSource = ds;
        this.usingLocalFile = local;
        this.description = desc;
        // Runs last because Schema reads tEvidence, tMeta and the data source, which must all be
        // assigned first. A failure here closes the pool and aborts the constructor with an
        // IllegalStateException.
        try {
            createSchema();
        } catch (RuntimeException e) {
            ds.close();
            throw e;
        }
    }

    // ---------------------------------------------------------------- connect

    private HikariDataSource openMySql(ConfigFile cfg) throws SQLException {
        String host = cfg.getString("storage.mysql.host", "127.0.0.1");
        int port = cfg.getInt("storage.mysql.port", 3306);
        String database = cfg.getString("storage.mysql.database", "shadowblocker");
        String params = cfg.getString("storage.mysql.parameters",
            "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");

        HikariConfig c = pool(cfg);
        c.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database + "?" + params);
        c.setDriverClassName(Driver.class.getName());
        c.setUsername(cfg.getString("storage.mysql.username", "root"));
        c.setPassword(cfg.getString("storage.mysql.password", ""));

        HikariDataSource ds = new HikariDataSource(c);
        // open one connection right away: that is what makes a wrong password or
        // a host on a closed port fail HERE and trigger the H2 fallback, instead
        // of failing later, in the middle of the first insert
        try (Connection probe = ds.getConnection()) {
            probe.getMetaData();
        } catch (SQLException e) {
            // Closes the pool before rethrowing, so a failed attempt leaves no pool behind when
            // the constructor falls back to H2.
            ds.close();
            throw e;
        }
        return ds;
    }

    /**
     * Opens the local database, and if the file turns out to be unreadable it is
     * moved aside as evidence.unreadable.mv.db (or a numbered variant) and a clean
     * one is created.
     */
    private HikariDataSource openLocalOrRecover(ConfigFile cfg) {
        try {
            return openLocal(cfg);
        } catch (Exception e) {
            File db = new File(new File(plugin.getDataFolder(), "data"), "evidence.mv.db");
            if (!db.isFile() || transientFailure(e)) {
                // Without an existing file, moving it aside cannot help; a file held by another
                // program or a timeout says nothing against the file. Unchecked exceptions go
                // out unchanged; checked ones are wrapped.
                throw e instanceof RuntimeException re ? re : new IllegalStateException(e);
            }
            File spare = new File(db.getParentFile(), "evidence.unreadable.mv.db");
            int n = 2;
            // Earlier spares are never overwritten: evidence.unreadable.mv.db, then
            // evidence.unreadable-2.mv.db, -3, and so on.
            while (spare.exists()) {
                spare = new File(db.getParentFile(), "evidence.unreadable-" + (n++) + ".mv.db");
            }
            if (!db.renameTo(spare)) {
                throw new IllegalStateException("The local database is unreadable (" + describe(e)
                    + ") and cannot be moved aside: " + db.getAbsolutePath(), e);
            }
            plugin.getLogger().warning("The evidence database was unreadable (" + describe(e)
                + "). It was moved aside as '" + spare.getName()
                + "' and a new one was created: the server starts anyway.");
            // A second failure on the fresh file is not caught and propagates to the constructor.
            return openLocal(cfg);
        }
    }

    /** Whether the open failed for the moment, not for the file: held elsewhere, or too slow. */
    private static boolean transientFailure(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLTransientException
                    || t instanceof SQLException sql && sql.getErrorCode() == ErrorCode.DATABASE_ALREADY_OPEN_1) {
                return true;
            }
        }
        return false;
    }

    private HikariDataSource openLocal(ConfigFile cfg) {
        File folder = new File(plugin.getDataFolder(), "data");
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Could not create the folder " + folder.getAbsolutePath());
        }
        // H2 adds ".mv.db" to this base, giving the data/evidence.mv.db checked in
        // openLocalOrRecover. Backslashes become '/' so the URL is the same form on Windows.
        String base = new File(folder, "evidence").getAbsolutePath().replace('\\', '/');

        StringBuilder url = new StringBuilder("jdbc:h2:file:").append(base)
            .append(";MODE=MySQL")                    // MySQL/MariaDB syntax
            .append(";DATABASE_TO_LOWER=TRUE")
            .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE")
            .append(";DB_CLOSE_ON_EXIT=FALSE")        // the plugin closes it in its own way
            .append(";TRACE_LEVEL_FILE=0");
        if (cfg != null && cfg.getBool("storage.h2.auto-server", false)) {
            // lets a second JVM open the same file: OFF by default
            url.append(";AUTO_SERVER=TRUE");
        }

        HikariConfig c = pool(cfg);
        c.setJdbcUrl(url.toString());
        c.setDriverClassName(org.h2.Driver.class.getName());
        c.setUsername("sa");
        c.setPassword("");
        return new HikariDataSource(c);
    }

    private HikariConfig pool(ConfigFile cfg) {
        HikariConfig c = new HikariConfig();
        c.setPoolName("ShadowBlocker-Pool");
        // Limits of 1..32 connections and 0..16 idle connections are passed to the config reader
        // along with the defaults.
        c.setMaximumPoolSize(cfg == null ? 4 : cfg.getInt("storage.pool.maximum-pool-size", 4, 1, 32));
        c.setMinimumIdle(cfg == null ? 1 : cfg.getInt("storage.pool.minimum-idle", 1, 0, 16));
        c.setConnectionTimeout(cfg == null ? 10000L : cfg.getLong("storage.pool.connection-timeout-ms", 10000L));
        c.setIdleTimeout(cfg == null ? 600000L : cfg.getLong("storage.pool.idle-timeout-ms", 600000L));
        c.setMaxLifetime(cfg == null ? 1800000L : cfg.getLong("storage.pool.max-lifetime-ms", 1800000L));
        // an unreachable server must fail at startup within the connection
        // timeout, so the plugin can open anyway on the local database
        c.setInitializationFailTimeout(c.getConnectionTimeout());
        return c;
    }

    private static String describe(Exception e) {
        String m = e.getMessage();
        // A null or blank message is replaced by the exception class name, so the log never shows
        // an empty "()".
        return m == null || m.isBlank() ? e.getClass().getSimpleName() : m;
    }

    // ----------------------------------------------------------------- schema

    private void createSchema() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            for (String sql : Schema.statements(this)) {
                st.executeUpdate(sql);
            }
            Schema.createIndexes(this, c);
            Schema.migrate(this, c);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the schema: " + e.getMessage(), e);
        }
    }

    // -------------------------------------------------------------- low level

    /** Borrows a connection from the pool: closing it gives it back, it does not close it. */
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Runs an INSERT, UPDATE or DELETE. Never throws: the caller decides what to
     * do with the number of changed rows, -1 on an error.
     */
    public int update(String sql, Object... params) {
        if (logSql) {
            plugin.getLogger().info("[sql] " + sql);
        }
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            // Returns the changed row count, 0 included; only an SQLException gives -1.
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL update fallito (" + e.getMessage() + "): " + sql);
            return -1;
        }
    }

    /**
     * Inserts and gives back the generated key; 0 if rows were written but no key
     * came back, -1 in case of a problem.
     */
    public long insert(String sql, Object... params) {
        if (logSql) {
            plugin.getLogger().info("[sql] " + sql);
        }
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            int changed = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    Object v = keys.getObject(1);
                    if (v instanceof Number n) {
                        return n.longValue();
                    }
                }
            } catch (SQLException ignored) {
                // the generated key is optional: the insert itself already succeeded
            }
            // 0 means rows were written without a readable numeric key. A statement that changed
            // no rows gives -1, the same value as an error.
            return changed > 0 ? 0 : -1;
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL insert fallito (" + e.getMessage() + "): " + sql);
            return -1;
        }
    }

    /**
     * Runs a SELECT and puts every row through a mapper, skipping {@code null}
     * results. An error stops the query and keeps the rows read so far.
     */
    public <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
        if (logSql) {
            plugin.getLogger().info("[sql] " + sql);
        }
        List<T> out = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    T value = reader.read(rs);
                    if (value != null) {
                        out.add(value);
                    }
                }
            }
        } catch (SQLException e) {
            // Rows mapped before the error are still returned, so a caller cannot tell a failed
            // query from a shorter result.
            plugin.getLogger().warning("SQL query fallita (" + e.getMessage() + "): " + sql);
        }
        return out;
    }

    /** First row or {@code null}. */
    public <T> T first(String sql, RowReader<T> reader, Object... params) {
        List<T> rows = query(sql, reader, params);
        // The whole query is read and mapped first; rows mapped to null are already dropped, so
        // this is the first non-null row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Runs a few statements as a single unit: either all of them are committed,
     * or the whole work is rolled back.
     */
    public boolean transaction(Consumer<Connection> work) {
        try (Connection c = dataSource.getConnection()) {
            // The original auto-commit mode is restored in the finally block, so the connection
            // goes back to the pool as it was borrowed.
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                work.accept(c);
                c.commit();
                return true;
            } catch (Exception e) {
                // Any exception from the work, runtime ones included, rolls back everything. If
                // the rollback itself throws, the outer catch reports it and returns false.
                c.rollback();
                plugin.getLogger().warning("Transaction rolled back: " + e.getMessage());
                return false;
            } finally {
                c.setAutoCommit(auto);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not open a transaction: " + e.getMessage());
            return false;
        }
    }

    public static void bind(PreparedStatement ps, Object... params) throws SQLException {
        // A null array binds nothing; a null element is passed to setObject as it is.
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters count from 1, so params[0] fills the first '?'.
            ps.setObject(i + 1, params[i]);
        }
    }

    // -------------------------------------------------------------- info/exit

    public boolean usingLocalFile() {
        return usingLocalFile;
    }

    public String description() {
        return description;
    }

    /** Closes the whole pool and releases the local database file. */
    public void close() {
        // Safe to call more than once: an already closed pool is skipped.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /** Maps one row of a result set. */
    @FunctionalInterface
    public interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }
}
