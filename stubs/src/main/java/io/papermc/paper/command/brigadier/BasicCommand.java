// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);
    default Collection<String> suggest(CommandSourceStack source, String[] args) { return List.of(); }
}
