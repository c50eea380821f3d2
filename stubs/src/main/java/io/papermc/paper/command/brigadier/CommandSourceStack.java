// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
