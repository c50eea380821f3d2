// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A YAML file read and written with SnakeYAML. */
public class YamlConfiguration extends MemorySection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public YamlConfiguration() { super(""); }

    public YamlConfigurationOptions options() { return options; }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
        // Bukkit keeps defaults apart and saves them only when copyDefaults is on, but here the
        // value goes into the map, so it is always saved; copyDefaults is never read.
        if (get(path) == null) set(path, value);
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (RuntimeException bad) {
            throw new InvalidConfigurationException(bad.getMessage(), bad);
        }
        // Comments in the text are dropped, the header included, and header() stays as it was;
        // Bukkit reads the header from the text and can keep comments.
        map.clear();
        if (root instanceof Map<?, ?> raw) fill(this, raw);
        else if (root != null) throw new InvalidConfigurationException("Top level is not a map", null);
        defaults.forEach((path, value) -> { if (get(path) == null) set(path, value); });
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int read; (read = reader.read(buffer)) > 0; ) text.append(buffer, 0, read);
        loadFromString(text.toString());
    }

    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        String body = new Yaml(new Representer(dump), dump).dump(plain());
        String header = options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n";
        return header + (map.isEmpty() ? "" : body);
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** An empty configuration when the file is missing or unreadable, as Bukkit does (it logs). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException failed) {
            if (file.exists()) System.out.println("[Server] Cannot load " + file + ": " + failed.getMessage());
        }
        return yaml;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(reader);
        } catch (IOException | InvalidConfigurationException failed) {
            System.out.println("[Server] Cannot load configuration: " + failed.getMessage());
        }
        return yaml;
    }
}
