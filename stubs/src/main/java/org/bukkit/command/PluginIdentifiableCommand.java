// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that tells which plugin it belongs to. */
public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
