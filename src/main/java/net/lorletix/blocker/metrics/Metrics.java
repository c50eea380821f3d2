package net.lorletix.blocker.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bstats.charts.SimplePie;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Anonymous usage charts. A thin holder of named charts, handed on to bStats when metrics are
 * enabled; each value is a supplier, read only when bStats sends. The server-wide
 * plugins/bStats/config.yml can still switch everything off.
 */
public final class Metrics {

    /** The plugin's service id on bStats. */
    private static final int SERVICE_ID = 0;

    private final JavaPlugin plugin;
    private final boolean enabled;
    private final Map<String, Supplier<String>> charts = new LinkedHashMap<>();
    private org.bstats.bukkit.Metrics bstats;

    private Metrics(JavaPlugin plugin, boolean enabled) {
        this.plugin = plugin;
        this.enabled = enabled;
    }

    public static Metrics create(JavaPlugin plugin, boolean enabled) {
        return new Metrics(plugin, enabled);
    }

    /** A simple pie chart; the supplier is read when the data is sent, not now. */
    public Metrics chart(String name, Supplier<String> value) {
        charts.put(name, value);
        return this;
    }

    /** Hands the charts to bStats; nothing when metrics.enabled is false. */
    public void start() {
        if (!enabled || bstats != null) {
            return;
        }
        bstats = new org.bstats.bukkit.Metrics(plugin, SERVICE_ID);
        for (Map.Entry<String, Supplier<String>> chart : charts.entrySet()) {
            Supplier<String> value = chart.getValue();
            bstats.addCustomChart(new SimplePie(chart.getKey(), value::get));
        }
    }

    public void stop() {
        if (bstats != null) {
            bstats.shutdown();
            bstats = null;
        }
    }
}
