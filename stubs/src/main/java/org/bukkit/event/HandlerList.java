// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.event;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** The bus keeps the handlers; these remove a plugin's or a listener's from it. */
public class HandlerList {
    public static void unregisterAll(Plugin plugin) { Server.get().getPluginManager().unregister(plugin, null); }
    public static void unregisterAll(Listener listener) { Server.get().getPluginManager().unregister(null, listener); }
    public void unregister(Listener listener) { unregisterAll(listener); }
}
