// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

/** Given to the COMMANDS lifecycle handlers; each register puts the labels in the command map. */
public interface Commands {
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand command);
}
