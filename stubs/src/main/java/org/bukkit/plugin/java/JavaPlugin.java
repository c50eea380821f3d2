// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The base of a plugin's main class; the server fills it in before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private LifecycleEventManager lifecycle = new LifecycleEventManager();

    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Server.logger(description.getName());
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            lifecycle = new LifecycleEventManager();
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public String getName() { return description.getName(); }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public PluginMeta getPluginMeta() { return description; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    public Server getServer() { return Server.get(); }
    public LifecycleEventManager getLifecycleManager() { return lifecycle; }

    /**
     * A null path goes straight to the class loader here, where Bukkit's getResource rejects it
     * first with IllegalArgumentException.
     */
    @Override public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }
}
