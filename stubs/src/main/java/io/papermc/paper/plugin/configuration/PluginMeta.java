// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
