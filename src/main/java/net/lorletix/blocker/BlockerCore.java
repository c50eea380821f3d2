/*
 * Builds the plugin's shared services once and hands out the same instances through accessor
 * methods. The constructor creates each service in a fixed order and passes this object to those
 * that need the others. The database is not created here: it stays null until the setter supplies
 * one. A reload runs a replaceable action, which is a no-op until one is registered.
 */
package net.lorletix.blocker;

import java.util.logging.Logger;

import net.lorletix.blocker.check.CheckEngine;
import net.lorletix.blocker.check.CheckRegistry;
import net.lorletix.blocker.core.config.ConfigService;
import net.lorletix.blocker.core.diag.ErrorReporter;
import net.lorletix.blocker.core.gui.MenuLayout;
import net.lorletix.blocker.core.storage.Database;
import net.lorletix.blocker.core.task.Scheduler;
import net.lorletix.blocker.core.text.MessageService;
import net.lorletix.blocker.exempt.ExemptionService;
import net.lorletix.blocker.license.LicenseService;
import net.lorletix.blocker.player.PlayerRegistry;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The services handed to checks, listeners, and menus. Each service receives this one object
 * when it is constructed.
 */
public final class BlockerCore {

    private final Plugin plugin;
    private final Logger logger;
    /**
     * Wall-clock epoch milliseconds, captured when this object is constructed.
     */
    private final long startedAt = System.currentTimeMillis();

    private final ConfigService configs;
    private final MessageService messages;
    private final Scheduler scheduler;
    private final ErrorReporter errors;
    /**
     * Built with the defaults from its constructor and never loaded here, so every value stays at
     * its default until Settings.load is called on it.
     */
    private final Settings settings = new Settings();
    private final net.lorletix.blocker.core.command.CommandLabels labels;
    private final net.lorletix.blocker.core.command.Confirmations confirmations;

    /**
     * Null until database(Database) is called, so database() can return null before then.
     */
    private Database database;
    /**
     * Volatile so that an action registered on one thread is seen by a thread that later calls
     * reload(). It starts as a no-op, so calling reload() before any registration does nothing.
     */
    private volatile Runnable onReload = () -> {};

    private final LicenseService license;
    private final CheckRegistry checks;
    private final CheckEngine engine;
    private final PlayerRegistry players;
    private final ExemptionService exemptions;
    private final net.lorletix.blocker.evidence.EvidenceStore evidence;
    private final net.lorletix.blocker.alert.AlertService alerts;
    private final net.lorletix.blocker.punish.PunishmentService punishments;
    private final net.lorletix.blocker.packet.PacketBridge packets;
    private final net.lorletix.blocker.integration.BasicsBridge basics;
    private final net.lorletix.blocker.integration.ControlBridge control;
    private final net.lorletix.blocker.integration.SuiteBridge suite;

    public BlockerCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // Order matters: MessageService is given the config service and ErrorReporter is given the
        // logger, so both must already exist.
        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(this.configs);
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(this.logger);
        this.labels = new net.lorletix.blocker.core.command.CommandLabels(this.logger, plugin.getName());
        // Services given this are built while the constructor is still running. If one of them
        // reads an accessor in its own constructor, it gets null for every service assigned
        // further down this list.
        this.confirmations = new net.lorletix.blocker.core.command.Confirmations(this);
        this.license = new LicenseService(this);
        this.checks = new CheckRegistry();
        this.engine = new CheckEngine(this);
        this.players = new PlayerRegistry();
        this.exemptions = new ExemptionService(this);
        this.evidence = new net.lorletix.blocker.evidence.EvidenceStore(this);
        this.alerts = new net.lorletix.blocker.alert.AlertService(this);
        this.punishments = new net.lorletix.blocker.punish.PunishmentService(this);
        this.packets = new net.lorletix.blocker.packet.PacketBridge(this);
        this.basics = new net.lorletix.blocker.integration.BasicsBridge(this);
        this.control = new net.lorletix.blocker.integration.ControlBridge(this);
        this.suite = new net.lorletix.blocker.integration.SuiteBridge(this);
    }

    public Plugin plugin() { return plugin; }
    public Logger logger() { return logger; }
    public long startedAt() { return startedAt; }
    public ConfigService configs() { return configs; }
    public MessageService messages() { return messages; }
    public Scheduler scheduler() { return scheduler; }
    public ErrorReporter errors() { return errors; }
    public Settings settings() { return settings; }
    public net.lorletix.blocker.core.command.CommandLabels labels() { return labels; }
    public net.lorletix.blocker.core.command.Confirmations confirmations() { return confirmations; }

    /**
     * May be null; see the field.
     */
    public Database database() { return database; }
    public void database(Database value) { this.database = value; }

    /** Replaces the action run by {@link #reload()}; a null action is ignored. */
    public void onReload(Runnable action) { if (action != null) this.onReload = action; }

    public void reload() { onReload.run(); }

    /**
     * Creates a new MenuLayout on every call from the named config file and section, sharing the
     * one message service. Nothing is cached, so each call reflects the config's current state.
     */
    public MenuLayout layout(String file, String section) {
        return new MenuLayout(configs.get(file), messages, section);
    }

    public LicenseService license() { return license; }
    public CheckRegistry checks() { return checks; }
    public CheckEngine engine() { return engine; }
    public PlayerRegistry players() { return players; }
    public ExemptionService exemptions() { return exemptions; }
    public net.lorletix.blocker.evidence.EvidenceStore evidence() { return evidence; }
    public net.lorletix.blocker.alert.AlertService alerts() { return alerts; }
    public net.lorletix.blocker.punish.PunishmentService punishments() { return punishments; }
    public net.lorletix.blocker.packet.PacketBridge packets() { return packets; }
    public net.lorletix.blocker.integration.BasicsBridge basics() { return basics; }
    public net.lorletix.blocker.integration.ControlBridge control() { return control; }
    public net.lorletix.blocker.integration.SuiteBridge suite() { return suite; }

    /**
     * Read from the plugin metadata on each call rather than stored.
     */
    public String version() { return plugin.getPluginMeta().getVersion(); }

    /** The explicit bypass permission used for checks. */
    public boolean fullyExempt(Player player) {
        // Only this permission is tested; exemptions held by ExemptionService play no part in the
        // result.
        return player.hasPermission("shadowblocker.bypass");
    }
}
