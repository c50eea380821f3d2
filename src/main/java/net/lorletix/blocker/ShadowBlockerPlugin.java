package net.lorletix.blocker;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.lorletix.blocker.api.ShadowBlockerAPI;
import net.lorletix.blocker.api.ShadowBlockerProvider;
import net.lorletix.blocker.check.Check;
import net.lorletix.blocker.command.BlockerCommand;
import net.lorletix.blocker.core.command.ShadowCommand;
import net.lorletix.blocker.core.config.ConfigFile;
import net.lorletix.blocker.core.gui.MenuManager;
import net.lorletix.blocker.core.storage.Database;
import net.lorletix.blocker.integration.ConflictCheck;
import net.lorletix.blocker.license.License;
import net.lorletix.blocker.license.LicenseService;
import net.lorletix.blocker.license.Limits;
import net.lorletix.blocker.listener.CombatListener;
import net.lorletix.blocker.listener.ConnectionListener;
import net.lorletix.blocker.listener.FallbackMoveListener;
import net.lorletix.blocker.listener.InteractionListener;
import net.lorletix.blocker.metrics.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point. onEnable builds the core in numbered steps, and onDisable tears it down in a way
 * that copes with a start that stopped partway.
 */
public final class ShadowBlockerPlugin extends JavaPlugin {

    private BlockerCore core;
    private ConnectionListener connections;
    private Metrics metrics;

    @Override
    public void onEnable() {
        long start = System.currentTimeMillis();
        core = new BlockerCore(this);

        // 1 - file di configurazione.
        core.onReload(this::reloadEverything);
        // The reload hook is set before the first load, so every later reload goes through
        // reloadEverything.
        core.configs().load();
        ConfigFile main = core.configs().main();

        // 2 - impostazioni e messaggi.
        core.settings().load(main);
        core.messages().load();
        // The upgrade callback is attached before start(), so an upgrade found while starting
        // still triggers the full reload.
        core.license().onUpgrade(this::reloadEverything);
        core.license().start();

        // 3 - rilevazione degli altri anticheat installati.
        List<String> conflicts = ConflictCheck.found();
        // Conflicts only produce warnings and a report, and startup continues. The tolerant flag
        // changes only the wording here; the buffers are raised in applySettings.
        if (!conflicts.isEmpty()) {
            boolean tolerant = core.settings().raiseBuffersWithOtherAnticheat();
            for (String line : ConflictCheck.explanation(conflicts, tolerant)) {
                getLogger().warning(line);
            }
            core.control().report("conflict", "another anticheat was found: " + String.join(", ", conflicts));
        }

        // 4 - database.
        try {
            // MySQL permission comes from the licence limits, so the licence must be started
            // first. On failure core.database() stays null, and the metrics chart, the banner and
            // onDisable all check for that.
            core.database(new Database(this, main, core.license().limits().mysql()));
        } catch (Exception failure) {
            // Senza storico il plugin resta comunque operativo: rilevare, valutare e avvisare non
            // dipendono dal database. Si avvisa con chiarezza e si prosegue.
            getLogger().warning("The evidence archive could not be opened (" + failure.getMessage() + ").");
            getLogger().warning("The plugin starts anyway: detection, the score, the alerts and"
                    + " the latest evidence in memory all work. What is missing is the history"
                    + " beyond the last " + core.evidence().memoryCap() + ".");
        }

        // 5 - checks e sorgenti di movimento. Il pacchetto che arriva vince sull'evento di Bukkit:
        // si registra il listener di backup solo se il livello dei pacchetti non e' disponibile.
        core.checks().load(core.configs().get("checks.yml"));
        core.suite().configure(core.settings().arenaRules(), core.settings().regionRules());
        // Checks must be loaded before this, because the extra buffer is applied to every loaded
        // check and problems come from the last load.
        applySettings();

        PluginManager manager = Bukkit.getPluginManager();
        connections = new ConnectionListener(core);
        manager.registerEvents(new MenuManager(), this);
        manager.registerEvents(connections, this);
        manager.registerEvents(core.exemptions(), this);
        manager.registerEvents(core.suite(), this);
        manager.registerEvents(new CombatListener(core), this);
        manager.registerEvents(new InteractionListener(core), this);

        // Non si decide subito: al caricamento del plugin il livello dei pacchetti potrebbe non
        // essere ancora partito.
        core.scheduler().globalLater(this::decideMovementSource, 40L);

        // 6 - comandi.
        Map<String, List<String>> aliases = commandAliases();
        // Commands are registered through Paper's lifecycle COMMANDS event. A new BlockerCommand
        // is built each time the event fires.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                register(event.registrar(), new BlockerCommand(core)));
        // Le label si registrano un tick dopo, a comandi gia' registrati.
        core.scheduler().globalLater(() -> {
            // Each value list is [name, aliases...], so it needs at least one element. For
            // example, "admin" gives the name "shadowblocker" and the aliases "sbl" and "blocker".
            // With only a name, subList(1, 1) is empty.
            for (Map.Entry<String, List<String>> entry : aliases.entrySet()) {
                List<String> values = entry.getValue();
                core.labels().record(entry.getKey(), values.get(0), values.subList(1, values.size()));
            }
            core.labels().announce();
        }, 1L);

        // 7 - API per gli altri plugin.
        ShadowBlockerAPI api = new ShadowBlockerProvider(core);
        // Registered at Normal priority. onDisable removes it with unregisterAll.
        Bukkit.getServicesManager().register(ShadowBlockerAPI.class, api, this, ServicePriority.Normal);

        // 8 - le integrazioni opzionali: se una di loro fallisce, il plugin deve comunque essere avviato.
        try {
            // Catches Throwable, not only Exception, so errors such as NoClassDefFoundError cannot
            // abort startup either. The first step that fails skips the rest of the block; for
            // example, control().start() is not reached if detection throws.
            core.suite().detect();
            core.basics().detect();
            core.control().start();
        } catch (Throwable failure) {
            getLogger().warning("An optional integration did not start: " + failure);
        }

        // 9 - giocatori gia' connessi (riavvio a caldo): senza questo non si vedrebbero fino al prossimo login.
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            getLogger().info("The plugin started with " + Bukkit.getOnlinePlayers().size()
                    + " players already connected: tracking them from now on.");
            for (Player player : Bukkit.getOnlinePlayers()) {
                core.scheduler().entity(player, () -> connections.start(player));
            }
        }

        // 10 - avvisi ai responsabili e compiti periodici.
        sanityChecks();
        startTasks();

        // 11 - metriche, per ultime.
        metrics = Metrics.create(this, core.settings().metricsEnabled())
                .chart("license", () -> core.license().tier().name())
                .chart("mode", () -> core.punishments().observationOnly() ? "observation" : "punishments")
                .chart("packets", () -> core.packets().available() ? "active" : "unavailable")
                .chart("storage", () -> core.database() == null ? "none"
                        : (core.database().usingLocalFile() ? "H2" : "MySQL"))
                .chart("checks_enabled", () -> String.valueOf(core.checks().enabledCount()))
                .chart("suite", () -> String.valueOf(core.suite().found()));
        // Chart values are suppliers, read when metrics are sent and not now. The storage chart
        // must therefore handle a null database.
        metrics.start();

        // The elapsed time covers onEnable only, not the tasks scheduled 1 and 40 ticks later.
        banner(System.currentTimeMillis() - start);
    }

    /** Sceglie da dove leggere il movimento, adesso che i plugin sono tutti caricati. */
    private void decideMovementSource() {
        // Runs 40 ticks after enable, about two seconds at 20 TPS. The fallback is registered only
        // when packets are unavailable, so movement is never read from both sources.
        if (core.packets().available()) {
            // Il pacchetto porta gia' tutto: niente backup.
            getLogger().info("Packet layer active: movement is read where it arrives, off the game thread.");
            return;
        }
        // Senza pacchetto ci si affida agli eventi, cosi' i check di movimento restano accesi.
        Bukkit.getPluginManager().registerEvents(new FallbackMoveListener(core), this);
        getLogger().warning("Movement will be read from the game's events: it costs more and measures worse,"
                + " but the movement checks stay on.");
    }

    /** Alias dei comandi per chiave: il primo valore e' il nome, gli altri sono gli alias. */
    private Map<String, List<String>> commandAliases() {
        // LinkedHashMap keeps insertion order, so labels are recorded and announced in the order
        // written here.
        Map<String, List<String>> aliases = new LinkedHashMap<>();
        aliases.put("admin", List.of("shadowblocker", "sbl", "blocker"));
        return aliases;
    }

    private void register(Commands registrar, ShadowCommand command) {
        registrar.register(command.name(), command.descriptionText(), command.aliases(), command);
    }

    /** Applica impostazioni e checks a quanto letto dai file, e controlla che abbiano senso. */
    private void applySettings() {
        // observationOnly is the inverse of punishments.enabled. Both the ladder and the flag come
        // from the settings that were just loaded.
        core.punishments().ladder().set(core.settings().ladder().steps());
        core.punishments().observationOnly(!core.settings().punishmentsEnabled());
        core.evidence().reload();
        // Conflicts are looked up again instead of reusing onEnable's list. Checks are reloaded
        // before this runs, so the extra is added to fresh settings each time and does not pile up
        // over reloads.
        if (core.settings().raiseBuffersWithOtherAnticheat() && !ConflictCheck.found().isEmpty()) {
            int extra = core.settings().extraBufferWithOtherAnticheat();
            for (Check check : core.checks().all()) {
                check.settings(check.settings().withExtraBuffer(extra));
            }
            getLogger().info("Buffers raised by " + extra + " on every check, because another anticheat is installed.");
        }

        // Gli errori dei file vanno scritti chiari nel log.
        List<String> problems = core.checks().problems();
        if (!problems.isEmpty()) {
            getLogger().warning("Problems in checks.yml (" + problems.size() + "):");
            for (String problem : problems) {
                getLogger().warning("  " + problem);
            }
        }
        List<String> configProblems = core.configs().problems();
        if (!configProblems.isEmpty()) {
            getLogger().warning("Configuration problems (" + configProblems.size() + "):");
            for (String problem : configProblems) {
                getLogger().warning("  " + problem);
            }
        }
    }

    /** Segnala, ad alta voce, le configurazioni che rendono il plugin inutile o pericoloso. */
    private void sanityChecks() {
        // Runs after the integrations, because the ShadowBasics warning reads core.basics(), which
        // detect() has filled in.
        if (core.checks().enabledCount() == 0) {
            getLogger().severe("No check is switched on: ShadowBlocker will detect nothing. Look at checks.yml.");
        }
        if (!core.punishments().observationOnly() && core.punishments().ladder().isEmpty()) {
            getLogger().warning("Automatic punishments are on but the ladder is empty: nothing will happen."
                    + " Write at least one step in punishments.ladder.");
        }
        if (!core.punishments().observationOnly() && !core.basics().available()) {
            getLogger().warning("Automatic punishments are on but ShadowBasics is not here: mute, jail and ban"
                    + " cannot be applied. Kick and your own commands still work.");
        }
        // Logged at info, not warning, because it is a licence limit and not a configuration
        // mistake.
        if (core.settings().requestScore() > 0 && !core.license().limits().controlRequests()) {
            getLogger().info("Cases on ShadowControl are part of the Premium version: serious violations"
                    + " stay in the alerts and in the log.");
        }
        // This early return skips only the offline-mode notice, so it must stay the last check.
        if (Bukkit.getOnlineMode()) {
            return;
        }
        getLogger().info("The server is in offline-mode: remember that a banned cheater can come"
                + " back under another name. The evidence stays tied to the identifier, which in"
                + " offline-mode is derived from the name.");
    }

    private void startTasks() {
        // Controllo del carico, ogni secondo.
        core.scheduler().globalTimer(() -> {
            try {
                core.exemptions().checkLoad();
            } catch (Exception failure) {
                // Se la lettura del carico si rompe va nel diario degli errori.
                core.errors().report(failure, "load check");
            }
        }, 20L, 20L);
        // Async timers take milliseconds, not ticks: 30L * 1000L is 30 000 ms, so this runs every
        // 30 seconds.
        core.scheduler().asyncTimer(() -> {
            try {
                core.confirmations().purge();
            } catch (Exception failure) {
                core.errors().report(failure, "pulizia periodica");
            }
        }, 30L * 1000L, 30L * 1000L);
        // La pulizia del log: la prima dopo un'ora, poi ogni ora.
        core.scheduler().asyncTimer(() -> {
            try {
                long keep = core.settings().evidenceRetentionMillis();
                // A retention of zero or less turns the cleanup off entirely. For example, 7 days
                // is 604 800 000 ms.
                if (keep > 0) {
                    int removed = core.evidence().purge(keep);
                    if (removed > 0) {
                        getLogger().fine("Evidence log: " + removed + " rows older than the limit were removed.");
                    }
                }
            } catch (Exception failure) {
                core.errors().report(failure, "log cleanup");
            }
        }, 3600L * 1000L, 3600L * 1000L);
    }

    /** Ricarica file, checks e impostazioni. */
    public void reloadEverything() {
        // Repeats steps 1, 2, 5 and 8 of onEnable. The database, listeners, commands, API and
        // licence are not rebuilt. Unlike onEnable, a failure in suite detect is not
        // caught here and reaches the caller.
        core.configs().load();
        core.settings().load(core.configs().main());
        core.messages().load();
        core.checks().load(core.configs().get("checks.yml"));
        core.suite().configure(core.settings().arenaRules(), core.settings().regionRules());
        applySettings();
        core.suite().detect();
    }

    @Override
    public void onDisable() {
        // Senza core non c'e' nulla da fermare: l'avvio si e' interrotto prima di crearlo.
        if (core == null) {
            return;
        }
        // Packet hooks and sessions stop first, so nothing new arrives while control flushes. The
        // scheduler is cancelled before the database closes, so periodic tasks are stopped by
        // then. connections and metrics can be null after a partial start.
        core.packets().detachAll();
        if (connections != null) {
            connections.stopAll();
        }
        core.control().flush();
        if (metrics != null) {
            metrics.stop();
        }
        core.scheduler().cancelAll();
        Bukkit.getServicesManager().unregisterAll(this);
        core.players().clear();
        if (core.database() != null) {
            core.database().close();
        }
        getLogger().info("ShadowBlocker fermato correttamente.");
    }

    /** Avviso d'avvio visibile: deve essere chiaro a colpo d'occhio se e cosa il plugin punisce. */
    private void banner(long elapsed) {
        Logger log = getLogger();
        log.info("+-- ShadowBlocker " + getPluginMeta().getVersion() + " -------------------");
        log.info("|  Server     " + Bukkit.getMinecraftVersion()
                + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        log.info("|  Licence    " + licenceLine());
        log.info("|  Mode       " + core.punishments().describe());
        log.info("|  Checks     " + core.checks().enabledCount() + " on out of " + core.checks().total());
        log.info("|  Packets    " + core.packets().status());
        log.info("|  Archive    " + (core.database() == null ? "none (memory only)" : core.database().description()));
        log.info("|  Suite      " + core.suite().status());
        log.info("|  Languages  " + core.messages().languages().size()
                + " | default " + core.messages().defaultLocale());
        log.info("|  Startup    " + elapsed + " ms");
        log.info("+-------------------------------------------------");
        if (core.punishments().observationOnly()) {
            log.info("ShadowBlocker is in OBSERVATION MODE: nobody is punished");
            log.info("automatically, the staff only receives the alerts. That is the right");
            log.info("behaviour for the first week - watch the alerts, tune the thresholds,");
            log.info("and only then switch on punishments.enabled in config.yml.");
        }
    }

    private String licenceLine() {
        LicenseService service = core.license();
        License licence = service.license();
        // A switch expression over an enum without default must be exhaustive, so adding a Tier
        // constant fails compilation here until it is handled.
        String tier = switch (service.tier()) {
            case CREATOR -> "creator";
            case PREMIUM -> "Premium";
            case FREE -> "FREE";
        };
        // describe() is called only when a licence object exists. Otherwise the tier name is
        // followed by the FREE evidence limit.
        if (licence == null || service.tier() == LicenseService.Tier.FREE) {
            return tier + " - full detection, last " + Limits.FREE.maxEvidence() + " pieces of evidence in memory";
        }
        return tier + " - " + licence.describe();
    }

    public BlockerCore core() {
        return core;
    }
}
