// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.List;
import java.util.Map;

/** plugin.yml: name, version, main, depend, softdepend. */
public class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;

    /**
     * A missing name or main becomes the text "null" and a missing version becomes "1.0", while
     * Paper rejects a plugin.yml lacking them.
     */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.getOrDefault("version", "1.0"));
        this.main = String.valueOf(yaml.get("main"));
        Object hard = yaml.get("depend");
        this.depend = hard instanceof List<?> list ? (List<String>) list : List.of();
        Object soft = yaml.get("softdepend");
        this.softDepend = soft instanceof List<?> list ? (List<String>) list : List.of();
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
}
