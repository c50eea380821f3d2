package net.lorletix.blocker.core.command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginIdentifiableCommand;

/**
 * Associates every subcommand with the label the player will actually see.
 *
 * <p>When no suitable label belongs to this plugin, the full name
 * {@code namespace:label} is used instead.
 */
public final class CommandLabels {

    private final Logger logger;
    private final String namespace;
    /**
     * granted is keyed by subcommand key, and lost by the wanted label. Insertion order keeps the
     * announce log in registration order.
     */
    private final Map<String, String> granted = new LinkedHashMap<>();
    private final Map<String, String> lost = new LinkedHashMap<>();

    public CommandLabels(Logger logger, String pluginName) {
        this.logger = logger;
        this.namespace = pluginName.toLowerCase(Locale.ROOT);
    }

    /**
     * Decides which label to use. The wanted one if it resolves to this
     * plugin, otherwise the first alias that does; if none of them does,
     * we go with the full name of the wanted one.
     */
    public void record(String key, String wanted, List<String> aliases) {
        String chosen = null;
        // Priority: the wanted label, then aliases in the given order, then the namespaced form of
        // the wanted label.
        if (isOurs(wanted)) {
            chosen = wanted;
        } else {
            for (String alias : aliases) {
                if (isOurs(alias)) {
                    chosen = alias;
                    break;
                }
            }
        }
        if (chosen == null) {
            chosen = namespace + ":" + wanted;
            // Only the namespaced fallback is reported by announce.
            lost.put(wanted, chosen);
        }
        // Recording the same key again replaces the earlier choice.
        granted.put(key, chosen);
    }

    /** Whether this name resolves to a command of this plugin. */
    public boolean ours(String label) {
        return isOurs(label);
    }

    private boolean isOurs(String label) {
        if (label == null || label.isBlank()) {
            return false;
        }
        try {
            // The lookup uses the lowercased label.
            Command registered = Bukkit.getCommandMap()
                    .getCommand(label.toLowerCase(Locale.ROOT));
            if (registered == null) {
                return false;
            }
            // Plugin commands of either kind, Bukkit's and those registered through Paper's
            // lifecycle, tell their plugin.
            if (registered instanceof PluginIdentifiableCommand pc) {
                // namespace is the lowercased plugin name, so the comparison ignores case on both
                // sides.
                return pc.getPlugin().getName().equalsIgnoreCase(namespace);
            }
            // An entry that does not come from a plugin, such as a built-in command, counts as
            // ours only when its label is namespaced with ours.
            String entryLabel = registered.getLabel().toLowerCase(Locale.ROOT);
            return entryLabel.startsWith(namespace + ":");
        } catch (Throwable ignored) {
            // The command map could not be read: treat the label as not ours.
            return false;
        }
    }

    /** The label to show for a subcommand, with the slash already there. */
    public String label(String key) {
        String value = granted.get(key);
        // An unrecorded key is shown as itself.
        return "/" + (value == null ? key : value);
    }

    /** Without the slash. */
    public String raw(String key) {
        String value = granted.get(key);
        return value == null ? key : value;
    }

    /** Says out loud what has been displaced. Stays quiet if there's nothing to report. */
    public void announce() {
        if (lost.isEmpty()) {
            return;
        }
        logger.warning("Some commands already belonged to another plugin and were registered under their full name:");
        for (Map.Entry<String, String> entry : lost.entrySet()) {
            logger.warning("  /" + entry.getKey() + " -> /" + entry.getValue());
        }
        logger.warning("The plugin's own messages will use the right labels by themselves.");
    }

    public Map<String, String> all() {
        // The live map is returned, not a copy, so later record calls show through.
        return granted;
    }

    public Map<String, String> lost() {
        return lost;
    }
}
