/*
 * Holds one check's configuration as an immutable value: the constructor copies each map and the
 * world set into unmodifiable collections, and the with methods return altered copies rather than
 * changing this one. Every lookup lowercases the requested key and returns the caller's fallback
 * when the key is absent.
 */
package net.lorletix.blocker.check;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Configurazione di un controllo. Le chiavi si cercano col nome in minuscolo. */
public final class CheckSettings {

    private final String id;
    private final CheckType type;
    private final boolean enabled;
    private final double weight;
    private final int buffer;
    private final Map<String, Double> numbers;
    private final Map<String, Boolean> flags;
    private final Map<String, String> texts;
    private final Set<String> disabledWorlds;

    public CheckSettings(String id, CheckType type, boolean enabled, double weight, int buffer,
                         Map<String, Double> numbers, Map<String, Boolean> flags, Map<String, String> texts,
                         Set<String> disabledWorlds) {
        this.id = id;
        this.type = type;
        this.enabled = enabled;
        this.weight = weight;
        this.buffer = buffer;
        // Copying means later changes to the caller's maps cannot reach these settings.
        this.numbers = Collections.unmodifiableMap(new LinkedHashMap<>(numbers));
        this.flags = Collections.unmodifiableMap(new LinkedHashMap<>(flags));
        this.texts = Collections.unmodifiableMap(new LinkedHashMap<>(texts));
        this.disabledWorlds = Collections.unmodifiableSet(new LinkedHashSet<>(disabledWorlds));
    }

    public static CheckSettings defaults(String id, CheckType type) {
        // Enabled, weight 1.0, buffer 0, no extra values and no disabled worlds.
        return new CheckSettings(id, type, true, 1.0, 0, Map.of(), Map.of(), Map.of(), Set.of());
    }

    public String id() { return id; }
    public CheckType type() { return type; }
    public boolean enabled() { return enabled; }
    public double weight() { return weight; }
    public int buffer() { return buffer; }

    public double num(String key, double fallback) {
        Double v = numbers.get(key.toLowerCase(Locale.ROOT));
        return v == null ? fallback : v;
    }

    public int integer(String key, int fallback) {
        Double v = numbers.get(key.toLowerCase(Locale.ROOT));
        // Rounded, not truncated: 2.5 gives 3 and 2.4 gives 2.
        return v == null ? fallback : (int) Math.round(v);
    }

    public boolean flag(String key, boolean fallback) {
        Boolean v = flags.get(key.toLowerCase(Locale.ROOT));
        return v == null ? fallback : v;
    }

    public String text(String key, String fallback) {
        String v = texts.get(key.toLowerCase(Locale.ROOT));
        return v == null ? fallback : v;
    }

    public boolean runsIn(String world) {
        // A null world always counts as allowed; the set holds lowercased names, as the registry
        // stores them.
        return world == null || !disabledWorlds.contains(world.toLowerCase(Locale.ROOT));
    }

    public Set<String> disabledWorlds() { return disabledWorlds; }

    public CheckSettings withEnabled(boolean value) {
        return new CheckSettings(id, type, value, weight, buffer, numbers, flags, texts, disabledWorlds);
    }

    /** Copia col buffer aumentato di extra, mai sotto zero. */
    public CheckSettings withExtraBuffer(int extra) {
        // Example: buffer 3 with extra -5 gives max(0, -2) = 0.
        return new CheckSettings(id, type, enabled, weight, Math.max(0, buffer + extra), numbers, flags, texts, disabledWorlds);
    }

    public Map<String, Double> numbers() { return numbers; }
    public Map<String, Boolean> flags() { return flags; }
}
