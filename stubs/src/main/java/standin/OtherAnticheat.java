// Stand-in (stubs/): a plugin that is nothing but the name of another anticheat, for the plugin's conflict check.
package standin;

import java.io.File;
import java.util.Map;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** An empty plugin carrying a name ShadowBlocker knows as an anticheat; enabled with --with NoCheatPlus. */
final class OtherAnticheat extends JavaPlugin {
    static final String NAME = "NoCheatPlus";

    static JavaPlugin make() {
        OtherAnticheat plugin = new OtherAnticheat();
        plugin.init(new PluginDescriptionFile(Map.of("name", NAME, "version", "1.0", "main", OtherAnticheat.class.getName())),
                new File(NAME));
        return plugin;
    }
}
