// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();
    InputStream getResource(String path);
    boolean isEnabled();
    PluginMeta getPluginMeta();
    PluginDescriptionFile getDescription();
    void onEnable();
    void onDisable();
}
