// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.command;

import io.papermc.paper.command.brigadier.BasicCommand;

import org.bukkit.plugin.Plugin;

/** A label held by a plugin's command. */
public class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin plugin;
    private final BasicCommand executor;

    public PluginCommand(String name, String label, Plugin plugin, BasicCommand executor) {
        super(name, label);
        this.plugin = plugin;
        this.executor = executor;
    }

    public Plugin getPlugin() { return plugin; }
    public BasicCommand executor() { return executor; }
}
