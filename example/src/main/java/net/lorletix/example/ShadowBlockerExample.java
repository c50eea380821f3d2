/*
 * Runs as a separate Paper plugin that uses ShadowBlocker's API. onEnable takes the API from the
 * services manager, registers this class as the event listener and hands it the /sbexample
 * command. execute reads the first argument, makes one API call and sends back either "call:
 * result" or the usage text. The cancel field is shared: the command sets it, and onViolation
 * reads it for every event.
 */
package net.lorletix.example;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.blocker.api.ShadowBlockerAPI;
import net.lorletix.blocker.api.event.ViolationEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A short caller of ShadowBlocker's API: /sbexample offers each call of ShadowBlockerAPI, and every
 * ViolationEvent is logged, and cancelled while "/sbexample cancel on" holds.
 */
public final class ShadowBlockerExample extends JavaPlugin implements Listener, BasicCommand {

    private static final String USAGE = "/sbexample apiversion | version | score <player> [check] | scores <player>"
            + " | violations <player> | checks | enabled <check> | observation | suspend <player> <type> <ms>"
            + " | clear <player> | report <player> <source> <name> <weight> [detail] | cancel on|off";

    /**
     * Loaded once in onEnable and used by every branch of execute.
     */
    private ShadowBlockerAPI api;
    /**
     * Starts false on each load, and is held only in memory; only "/sbexample cancel" changes it.
     */
    private boolean cancel;

    @Override
    public void onEnable() {
        // depend: [ShadowBlocker] in plugin.yml makes sure the service is registered by now.
        api = Bukkit.getServicesManager().load(ShadowBlockerAPI.class);
        Bukkit.getPluginManager().registerEvents(this, this);
        // This plugin is the BasicCommand itself, so every /sbexample call reaches execute with
        // its arguments after the label.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register("sbexample", "Calls the ShadowBlocker API", List.of(), this));
    }

    @EventHandler
    public void onViolation(ViolationEvent event) {
        // Writes the flag either way, so with cancel off the event's cancelled state is set to
        // false here.
        event.setCancelled(cancel);
        getLogger().info("ViolationEvent: " + event.getPlayer().getName() + " " + event.checkId()
                + " (" + event.type() + ") score " + event.score() + ", evidence #" + event.evidenceId()
                + (cancel ? ", cancelled" : ""));
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        // The subcommand matches in any case; no arguments gives "", which matches no case and
        // ends in the usage text.
        String call = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        String result;
        try {
            result = switch (call) {
                case "apiversion" -> String.valueOf(api.apiVersion());
                case "version" -> api.version();
                // A third argument picks one check, so "score Steve speed" calls score(id,
                // "speed"); without it the plain score is read.
                case "score" -> String.valueOf(args.length > 2 ? api.score(id(args[1]), args[2]) : api.score(id(args[1])));
                case "scores" -> String.valueOf(api.scores(id(args[1])));
                case "violations" -> String.valueOf(api.violations(id(args[1])));
                case "checks" -> String.valueOf(api.checkIds());
                case "enabled" -> String.valueOf(api.checkEnabled(args[1]));
                case "observation" -> String.valueOf(api.observationOnly());
                case "suspend" -> String.valueOf(api.suspend(Bukkit.getPlayerExact(args[1]), args[2], Long.parseLong(args[3])));
                case "clear" -> {
                    api.clearScore(id(args[1]));
                    yield "done";
                }
                case "report" -> String.valueOf(api.report(Bukkit.getPlayerExact(args[1]), args[2], args[3],
                        Double.parseDouble(args[4]), args.length > 5 ? String.join(" ", Arrays.copyOfRange(args, 5, args.length)) : null));
                case "cancel" -> {
                    // Any word but "on", in any case, turns cancelling off.
                    cancel = args[1].equalsIgnoreCase("on");
                    yield cancel ? "on" : "off";
                }
                default -> null;
            };
        } catch (IndexOutOfBoundsException | NumberFormatException badArguments) {
            // A missing argument ("score" alone fails on args[1]) or an unparsable number such as
            // "2.x" ends here, and the usage text is sent.
            result = null;
        }
        source.getSender().sendMessage(result == null ? USAGE : call + ": " + result);
    }

    /** Online or not: the API reads by identifier. */
    private static UUID id(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }
}
