/*
 * Holds every check in one map keyed by id and keeps four immutable per-family lists containing
 * only the enabled checks. The constructor registers each check and builds the lists; load applies
 * a config to every check, gathering readable problem lines for missing sections or out-of-range
 * values, then rebuilds; toggle flips one check and rebuilds. New lists are published through
 * volatile fields, so readers on other threads see either the old complete list or the new one.
 */
package net.lorletix.blocker.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.blocker.check.combat.AimCheck;
import net.lorletix.blocker.check.combat.AngleCheck;
import net.lorletix.blocker.check.combat.ClickRateCheck;
import net.lorletix.blocker.check.combat.ReachCheck;
import net.lorletix.blocker.check.combat.WallHitCheck;
import net.lorletix.blocker.check.interaction.FastBreakCheck;
import net.lorletix.blocker.check.interaction.InteractReachCheck;
import net.lorletix.blocker.check.interaction.NukerCheck;
import net.lorletix.blocker.check.interaction.PlaceCheck;
import net.lorletix.blocker.check.interaction.VisibilityCheck;
import net.lorletix.blocker.check.movement.ClimbCheck;
import net.lorletix.blocker.check.movement.FlyCheck;
import net.lorletix.blocker.check.movement.JumpCheck;
import net.lorletix.blocker.check.movement.NoFallCheck;
import net.lorletix.blocker.check.movement.PhaseCheck;
import net.lorletix.blocker.check.movement.SpeedCheck;
import net.lorletix.blocker.check.packet.FieldCheck;
import net.lorletix.blocker.check.packet.OrderCheck;
import net.lorletix.blocker.check.packet.RateCheck;
import net.lorletix.blocker.core.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Catalogo dei controlli e delle loro impostazioni. Le liste per tipo sono gia ripulite dai disattivi, quindi il
 * motore itera senza controllare nulla e senza allocare a ogni pacchetto.
 */
public final class CheckRegistry {

    /**
     * Insertion order is kept, which fixes the order of all(), ofType() and each family list;
     * byId(String) lowercases its argument before looking up here.
     */
    private final Map<String, Check> byId = new LinkedHashMap<>();
    private volatile List<MovementCheck> movement = List.of();
    private volatile List<CombatCheck> combat = List.of();
    private volatile List<InteractionCheck> interaction = List.of();
    private volatile List<PacketCheck> packet = List.of();
    /**
     * Cleared at the start of each load and filled by read and clamp; problems() hands out this
     * list itself.
     */
    private final List<String> problems = new ArrayList<>();

    public CheckRegistry() {
        // L'ordine di registrazione e quello delle liste per tipo.
        register(new FlyCheck());
        register(new SpeedCheck());
        register(new JumpCheck());
        register(new ClimbCheck());
        register(new PhaseCheck());
        register(new NoFallCheck());
        register(new ReachCheck());
        register(new ClickRateCheck());
        register(new AngleCheck());
        register(new WallHitCheck());
        register(new AimCheck());
        register(new FastBreakCheck());
        register(new NukerCheck());
        register(new InteractReachCheck());
        register(new VisibilityCheck());
        register(new PlaceCheck());
        register(new RateCheck());
        register(new OrderCheck());
        register(new FieldCheck());
        // Registration leaves the family lists empty; rebuild has to run once all checks are in
        // the map.
        rebuild();
    }

    /**
     * A second check with the same id replaces the first but keeps the original position in the
     * map.
     */
    private void register(Check check) {
        byId.put(check.id(), check);
    }

    /** Applica checks.yml. Le voci si leggono sempre, anche per i controlli disattivati. */
    public void load(ConfigFile source) {
        problems.clear();
        // With no file, current settings stay as they are and only the family lists are rebuilt.
        if (source == null) {
            rebuild();
            return;
        }
        ConfigurationSection root = source.section("checks");
        for (Check check : byId.values()) {
            // A missing checks root gives a null section for every check, so each falls back to
            // defaults with its own problem line.
            ConfigurationSection section = root == null ? null : root.getConfigurationSection(check.id());
            check.settings(read(check, section, source));
        }
        rebuild();
    }

    private CheckSettings read(Check check, ConfigurationSection section, ConfigFile source) {
        if (section == null) {
            problems.add("checks.yml -> missing section for '" + check.id()
                    + "' (expected: a section with enabled, weight, buffer). The check runs with the built-in values.");
            return CheckSettings.defaults(check.id(), check.type());
        }
        // Only enabled, weight and buffer are validated; a missing enabled key means on.
        boolean enabled = section.getBoolean("enabled", true);
        double weight = clamp(source, section, "weight", 1.0, 0, 1000);
        // The cast drops any fraction: a buffer of 2.7 becomes 2.
        int buffer = (int) clamp(source, section, "buffer", 0, 0, 200);

        Map<String, Double> numbers = new LinkedHashMap<>();
        Map<String, Boolean> flags = new LinkedHashMap<>();
        Map<String, String> texts = new LinkedHashMap<>();
        // Every other key is filed by value type under its lowercased name; lists and nested
        // sections end up in texts as their string form.
        for (String key : section.getKeys(false)) {
            String name = key.toLowerCase(Locale.ROOT);
            if (name.equals("enabled") || name.equals("weight") || name.equals("buffer")
                    || name.equals("disabled-worlds")) continue;
            Object value = section.get(key);
            if (value instanceof Boolean b) flags.put(name, b);
            else if (value instanceof Number n) numbers.put(name, n.doubleValue());
            else if (value != null) texts.put(name, String.valueOf(value));
        }

        Set<String> worlds = new LinkedHashSet<>();
        // Names are trimmed and lowercased so runsIn can match regardless of case; blank entries
        // are skipped.
        for (String w : section.getStringList("disabled-worlds")) {
            if (w != null && !w.isBlank()) worlds.add(w.trim().toLowerCase(Locale.ROOT));
        }
        return new CheckSettings(check.id(), check.type(), enabled, weight, buffer, numbers, flags, texts, worlds);
    }

    private double clamp(ConfigFile source, ConfigurationSection section, String key, double def, double min, double max) {
        // An absent key is not a problem and quietly takes the default.
        if (!section.contains(key)) return def;
        double raw = section.getDouble(key, def);
        // Out-of-range values are reported and replaced by the default, not clipped: weight 1500
        // with range 0 to 1000 becomes 1.0, not 1000.
        if (raw < min || raw > max) {
            problems.add("checks.yml -> " + section.getCurrentPath() + "." + key + " = " + raw
                    + "  (expected: a number between " + min + " and " + max + ")");
            return def;
        }
        return raw;
    }

    private void rebuild() {
        List<MovementCheck> m = new ArrayList<>();
        List<CombatCheck> c = new ArrayList<>();
        List<InteractionCheck> i = new ArrayList<>();
        List<PacketCheck> p = new ArrayList<>();
        for (Check check : byId.values()) {
            // Disabled checks are skipped here, so code iterating a family list needs no enabled
            // test.
            if (!check.enabled()) continue;
            // A check matching none of the four families stays in byId but appears in no list.
            if (check instanceof MovementCheck mc) m.add(mc);
            else if (check instanceof CombatCheck cc) c.add(cc);
            else if (check instanceof InteractionCheck ic) i.add(ic);
            else if (check instanceof PacketCheck pc) p.add(pc);
        }
        // Each list is made immutable before being published through its volatile field.
        movement = List.copyOf(m);
        combat = List.copyOf(c);
        interaction = List.copyOf(i);
        packet = List.copyOf(p);
    }

    public List<MovementCheck> movement() { return movement; }
    public List<CombatCheck> combat() { return combat; }
    public List<InteractionCheck> interaction() { return interaction; }
    public List<PacketCheck> packet() { return packet; }

    public Check byId(String id) {
        // A null id returns null instead of throwing.
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Check> all() {
        return Collections.unmodifiableCollection(byId.values());
    }

    public List<Check> ofType(CheckType type) {
        List<Check> out = new ArrayList<>();
        // Built on each call and, unlike the family lists, includes disabled checks.
        for (Check c : byId.values()) if (c.type() == type) out.add(c);
        return out;
    }

    /** Accende o spegne un singolo controllo a runtime; false se l'ID non esiste. */
    public boolean toggle(String id, boolean enabled) {
        Check check = byId(id);
        if (check == null) return false;
        // Settings are immutable, so a copy with only the enabled flag changed is swapped in, then
        // rebuild updates the family lists.
        check.settings(check.settings().withEnabled(enabled));
        rebuild();
        return true;
    }

    public int enabledCount() {
        int n = 0;
        // Walks the whole map, reading each check's current settings.
        for (Check c : byId.values()) if (c.enabled()) n++;
        return n;
    }

    public int total() {
        return byId.size();
    }

    public List<String> problems() {
        return problems;
    }
}
