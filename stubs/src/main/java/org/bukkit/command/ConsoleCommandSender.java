// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/** The console: every permission; what it receives is printed. */
public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void sendMessage(Component message) { Server.deliver(getName(), message); }
}
