// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private PotionEffectType modifiedType;
    private PotionEffect newEffect;
    private boolean cancelled;

    /**
     * Accepts any Entity and no old effect, cause or action, while Paper's constructor takes a
     * LivingEntity with those.
     */
    public EntityPotionEffectEvent(Entity entity, PotionEffectType modifiedType, PotionEffect newEffect) {
        super(entity);
        this.modifiedType = modifiedType;
        this.newEffect = newEffect;
    }

    public PotionEffectType getModifiedType() { return modifiedType; }
    public PotionEffect getNewEffect() { return newEffect; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
