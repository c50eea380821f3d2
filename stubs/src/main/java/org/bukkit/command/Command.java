// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.command;

/** A label in the command map. */
public class Command {
    private final String name;
    private final String label;

    public Command(String name, String label) { this.name = name; this.label = label; }

    public String getName() { return name; }
    public String getLabel() { return label; }
}
