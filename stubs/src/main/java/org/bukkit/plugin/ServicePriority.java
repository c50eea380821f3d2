// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
