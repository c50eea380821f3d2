// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
