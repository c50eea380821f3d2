// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Projectile extends Entity {
    public Projectile(UUID uuid, EntityType type, Location location) { super(uuid, type, location); }
}
