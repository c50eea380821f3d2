// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class PotionEffectType {
    private final NamespacedKey key;

    public PotionEffectType(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }
    public static PotionEffectType byName(String name) { return Registry.EFFECT.get(NamespacedKey.minecraft(name)); }
    @Override public String toString() { return key.getKey(); }
}
