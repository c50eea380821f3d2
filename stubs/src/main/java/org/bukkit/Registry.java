// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** Keyed values by name; the stand-in makes an entry for any key asked for. */
public final class Registry<T> {
    public static final Registry<PotionEffectType> EFFECT = new Registry<>(PotionEffectType::new);
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Enchantment::new);

    private final Map<NamespacedKey, T> values = new ConcurrentHashMap<>();
    private final Function<NamespacedKey, T> maker;

    private Registry(Function<NamespacedKey, T> maker) { this.maker = maker; }

    public T get(NamespacedKey key) { return values.computeIfAbsent(key, maker); }
}
