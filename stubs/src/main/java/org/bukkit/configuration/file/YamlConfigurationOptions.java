// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public String header() { return header; }
    public YamlConfigurationOptions setHeader(java.util.List<String> lines) { this.header = String.join("\n", lines); return this; }
    public YamlConfigurationOptions copyDefaults(boolean copy) { this.copyDefaults = copy; return this; }
    public boolean copyDefaults() { return copyDefaults; }
}
