package net.lorletix.blocker.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.check.CheckType;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;

/**
 * The bridge with ShadowGames and ShadowRegions: a player inside an arena or a region named in
 * integrations.shadowgames.suspend / integrations.shadowregions.suspend gets the named check
 * families suspended while there.
 *
 * A rule is `<name>` (every family) or `<name>: <family>, <family>`; `*` matches any arena or
 * region. Both plugins are reached through their service with {@link SuiteApi}: ShadowGames'
 * `arenaOf(UUID)` gives the player's arena (or null), ShadowRegions' `regionsAt(Location)` the
 * regions there; an arena or a region is its name, or an object with a `name()` accessor.
 */
public final class SuiteBridge implements Listener {

    private static final String GAMES = "ShadowGames";
    private static final String GAMES_API = "net.lorletix.games.api.ShadowGamesAPI";
    private static final String REGIONS = "ShadowRegions";
    private static final String REGIONS_API = "net.lorletix.regions.api.ShadowRegionsAPI";
    /** Every family: one bit per CheckType ordinal. */
    private static final int ALL = (1 << CheckType.values().length) - 1;

    /** One parsed rule; `*` as the name matches anything. */
    private record Rule(String name, int mask, String text) {
        boolean matches(String found) {
            return "*".equals(name) || name.equalsIgnoreCase(found);
        }
    }

    private final BlockerCore core;
    private volatile SuiteApi games;
    private volatile SuiteApi regions;
    private volatile List<Rule> arenaRules = List.of();
    private volatile List<Rule> regionRules = List.of();

    public SuiteBridge(BlockerCore core) {
        this.core = core;
    }

    /** Reads the rules; a malformed one is reported with the config.yml problems and skipped. */
    public void configure(List<String> arenas, List<String> regions) {
        arenaRules = parse("integrations.shadowgames.suspend", "arena", arenas);
        regionRules = parse("integrations.shadowregions.suspend", "region", regions);
    }

    private List<Rule> parse(String path, String scope, List<String> lines) {
        List<Rule> rules = new ArrayList<>();
        if (lines == null) {
            return rules;
        }
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            int colon = line.indexOf(':');
            String name = (colon < 0 ? line : line.substring(0, colon)).trim();
            if (name.isEmpty()) {
                core.configs().main().report(path, line, "<" + scope + "> or <" + scope + ">: <family>, <family>");
                continue;
            }
            int mask = colon < 0 ? ALL : 0;
            boolean unknown = false;
            List<String> families = new ArrayList<>();
            if (colon >= 0) {
                for (String part : line.substring(colon + 1).split(",")) {
                    if (part.isBlank()) {
                        continue;
                    }
                    CheckType type = CheckType.of(part);
                    if (type == null) {
                        unknown = true;
                        continue;
                    }
                    mask |= 1 << type.ordinal();
                    families.add(type.label());
                }
            }
            if (unknown || mask == 0) {
                core.configs().main().report(path, line, "check families among movement, combat, interaction, packet");
            }
            if (mask == 0) {
                continue;
            }
            String text = scope + " " + name + ": " + (colon < 0 ? "every check" : String.join(", ", families));
            rules.add(new Rule(name, mask, text));
        }
        return List.copyOf(rules);
    }

    /** Attaches to ShadowGames and ShadowRegions, when installed and enabled. */
    public void detect() {
        SuiteApi before = games;
        games = SuiteApi.attach(GAMES, GAMES_API, core.logger());
        announce(before, games);
        before = regions;
        regions = SuiteApi.attach(REGIONS, REGIONS_API, core.logger());
        announce(before, regions);
    }

    private void announce(SuiteApi before, SuiteApi now) {
        if (before == null && now != null) {
            core.logger().info(now.pluginName() + " " + now.version()
                    + " found: its suspension rules apply to the players inside.");
        }
    }

    /** One of the two enabled after this plugin: attach now. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        String name = event.getPlugin().getName();
        if (GAMES.equals(name) || REGIONS.equals(name)) {
            detect();
        }
    }

    /** How many of the two are attached. */
    public int found() {
        return (games != null ? 1 : 0) + (regions != null ? 1 : 0);
    }

    public String status() {
        List<String> parts = new ArrayList<>();
        SuiteApi g = games;
        SuiteApi r = regions;
        if (g != null) {
            parts.add(g.pluginName() + " " + g.version());
        }
        if (r != null) {
            parts.add(r.pluginName() + " " + r.version());
        }
        String plugins = parts.isEmpty() ? "none found" : String.join(", ", parts);
        int rules = arenaRules.size() + regionRules.size();
        return plugins + " | " + rules + (rules == 1 ? " rule" : " rules");
    }

    public boolean hasRules() {
        return !arenaRules.isEmpty() || !regionRules.isEmpty();
    }

    /** The rules, one readable line each, arenas first. */
    public List<String> rules() {
        List<String> out = new ArrayList<>();
        for (Rule rule : arenaRules) {
            out.add(rule.text());
        }
        for (Rule rule : regionRules) {
            out.add(rule.text());
        }
        return out;
    }

    /** The families suspended for the player where they stand now, as a CheckType bitmask. */
    public int suspensionMask(Player player) {
        int mask = 0;
        SuiteApi g = games;
        List<Rule> arenas = arenaRules;
        if (g != null && !arenas.isEmpty()) {
            String arena = nameOf(g, g.call("arenaOf", new Class<?>[] {UUID.class}, player.getUniqueId()));
            if (arena != null) {
                for (Rule rule : arenas) {
                    if (rule.matches(arena)) {
                        mask |= rule.mask();
                    }
                }
            }
        }
        SuiteApi r = regions;
        List<Rule> zones = regionRules;
        if (r != null && !zones.isEmpty()) {
            Object found = r.call("regionsAt", new Class<?>[] {Location.class}, player.getLocation());
            if (found instanceof Iterable<?> list) {
                for (Object region : list) {
                    String name = nameOf(r, region);
                    if (name == null) {
                        continue;
                    }
                    for (Rule rule : zones) {
                        if (rule.matches(name)) {
                            mask |= rule.mask();
                        }
                    }
                }
            }
        }
        return mask;
    }

    private static String nameOf(SuiteApi api, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof CharSequence text) {
            return text.toString();
        }
        Object name = api.component(value, "name");
        return name == null ? null : String.valueOf(name);
    }
}
