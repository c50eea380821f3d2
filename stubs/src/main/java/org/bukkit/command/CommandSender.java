// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Whoever runs a command: the console or a player. Messages are Adventure components. */
public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    @Override void sendMessage(Component message);
    default void sendMessage(String message) { sendMessage(Component.text(message)); }
}
