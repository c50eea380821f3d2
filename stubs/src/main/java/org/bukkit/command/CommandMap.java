// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.command;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public Command getCommand(String label) { return known.get(label.toLowerCase(Locale.ROOT)); }
    public Map<String, Command> getKnownCommands() { return known; }
}
