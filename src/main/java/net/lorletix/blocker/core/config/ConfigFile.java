package net.lorletix.blocker.core.config;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.blocker.core.text.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Un file yml caricato: getter tipizzati con default, e i problemi trovati leggendolo.
 * A malformed or out-of-range value is reported and the default is returned, so loading never
 * stops on a bad value.
 */
public final class ConfigFile {

    private final String id;
    private final File file;
    private final List<String> problems = new ArrayList<>();
    /** Set by ConfigService once it has gathered problems(); later reports are added there too. */
    private List<String> forward;
    private volatile YamlConfiguration yaml;

    public ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        reload();
    }

    /** Rilegge il file dal disco. Un file illeggibile resta vuoto: valgono i default. */
    public void reload() {
        problems.clear();
        YamlConfiguration fresh = new YamlConfiguration();
        try {
            fresh.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            problem(id + " could not be read, its built-in values are used: " + e.getMessage());
        }
        yaml = fresh;
    }

    public String id() {
        return id;
    }

    public String getString(String path, String def) {
        return yaml.getString(path, def);
    }

    public boolean getBool(String path, boolean def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        if (value instanceof Boolean b) return b;
        report(path, value, "true or false");
        return def;
    }

    public int getInt(String path, int def) {
        Number value = number(path, "a whole number");
        return value == null ? def : value.intValue();
    }

    /** Both bounds inclusive; a value outside them is reported and replaced by the default. */
    public int getInt(String path, int def, int min, int max) {
        int value = getInt(path, def);
        if (value < min || value > max) {
            report(path, value, "a whole number between " + min + " and " + max);
            return def;
        }
        return value;
    }

    public long getLong(String path, long def) {
        Number value = number(path, "a whole number");
        return value == null ? def : value.longValue();
    }

    public double getDouble(String path, double def) {
        Number value = number(path, "a number");
        return value == null ? def : value.doubleValue();
    }

    /** A duration read through TimeUtil ("500ms", "15s", "2h30m", a bare number is seconds). */
    public long getMillis(String path, long def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        Duration parsed = TimeUtil.parse(String.valueOf(value));
        if (parsed == null) {
            report(path, value, "a duration such as 500ms, 15s, 2h30m");
            return def;
        }
        return parsed.toMillis();
    }

    public List<String> getStringList(String path) {
        return yaml.getStringList(path);
    }

    /** La sezione al percorso, o null se manca. */
    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    /** Records a value that was refused, in the same form as the checks.yml problems. */
    public void report(String path, Object value, String expected) {
        problem(id + " -> " + path + " = " + value + "  (expected: " + expected + ")");
    }

    public List<String> problems() {
        return problems;
    }

    /** Reports made from now on also reach {@code sink} (the service's list). */
    void forwardTo(List<String> sink) {
        this.forward = sink;
    }

    private Number number(String path, String expected) {
        Object value = yaml.get(path);
        if (value == null || value instanceof Number) return (Number) value;
        report(path, value, expected);
        return null;
    }

    private void problem(String text) {
        problems.add(text);
        if (forward != null) forward.add(text);
    }
}
