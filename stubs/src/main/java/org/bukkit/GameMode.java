// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
