// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class Enchantment {
    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }
    public static Enchantment byName(String name) { return Registry.ENCHANTMENT.get(NamespacedKey.minecraft(name)); }
    @Override public String toString() { return key.getKey(); }
}
