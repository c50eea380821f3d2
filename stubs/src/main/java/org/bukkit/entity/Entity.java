// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Something in a world with a position, a look and a velocity. No physics moves it. */
public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    protected Location location;
    private Vector velocity = new Vector();
    private Entity vehicle;
    private boolean dead;
    /**
     * Starts true and changes only through setOnGround; Paper works it out from movement each
     * tick.
     */
    private boolean onGround = true;

    public Entity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
        location.getWorld().getEntities().add(this);
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return type.name(); }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public Entity getVehicle() { return vehicle; }
    public void setVehicle(Entity vehicle) { this.vehicle = vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
    public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    public boolean isValid() { return !dead; }
    public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public EntityScheduler getScheduler() { return scheduler; }
    /**
     * Every type is 0.6 wide and 1.8 tall here, and the bounding box uses these; in Paper the size
     * depends on type and pose.
     */
    public double width() { return 0.6; }
    public double height() { return 1.8; }

    public BoundingBox getBoundingBox() {
        double half = width() / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + height(), location.getZ() + half);
    }

    /** Moves it without an event (the server's own placing). */
    public void moveTo(Location to) {
        if (to.getWorld() != location.getWorld()) {
            location.getWorld().getEntities().remove(this);
            to.getWorld().getEntities().add(this);
        }
        this.location = to.clone();
    }

    public void remove() {
        dead = true;
        location.getWorld().getEntities().remove(this);
        Server.get().entities().remove(uuid);
    }
}
