// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private boolean gliding;
    private boolean riptiding;
    private boolean swimming;
    private boolean sleeping;

    public LivingEntity(UUID uuid, EntityType type, Location location) { super(uuid, type, location); }

    public double getEyeHeight() { return height() * 0.9; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    /** True when no occluding block stands on the line between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        // Checks whole blocks every 0.1 along the line, with no world or range check; Paper
        // ray-traces collision shapes and gives false across worlds or past 128 blocks.
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        Vector direction = to.toVector().subtract(from.toVector());
        double distance = direction.length();
        if (distance < 0.01) return true;
        direction.normalize().multiply(0.1);
        Vector at = from.toVector();
        for (double walked = 0; walked < distance; walked += 0.1, at.add(direction)) {
            Material type = getWorld().typeAt((int) Math.floor(at.getX()), (int) Math.floor(at.getY()), (int) Math.floor(at.getZ()));
            if (type.isOccluding()) return false;
        }
        return true;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    /**
     * Always replaces any effect of that type and returns true; Paper merges the new effect with
     * an existing one of the type.
     */
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public boolean isRiptiding() { return riptiding; }
    public void setRiptiding(boolean riptiding) { this.riptiding = riptiding; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isSleeping() { return sleeping; }
    public boolean isInWater() { return getLocation().getBlock().getType() == Material.WATER; }
}
