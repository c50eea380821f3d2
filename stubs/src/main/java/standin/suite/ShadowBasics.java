// Stand-in of the ShadowBasics plugin (stubs/): core().serviceOrNull(ModerationService.class) as BasicsBridge calls it.
package standin.suite;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.module.moderation.ModerationService;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Records and prints each sanction; a ban also kicks the player and refuses them from then on. */
public final class ShadowBasics extends JavaPlugin {
    private final List<String> sanctions = new CopyOnWriteArrayList<>();
    private final Core core = new Core();

    public Core core() { return core; }
    public List<String> sanctions() { return sanctions; }

    /** ShadowBasics' core: its services by type. */
    public final class Core {
        private final ModerationService moderation = ShadowBasics.this::punish;

        @SuppressWarnings("unchecked")
        public <T> T serviceOrNull(Class<T> type) {
            return type == ModerationService.class ? (T) moderation : null;
        }
    }

    private void punish(String type, UUID player, String name, String address, CommandSender actor,
                        String reason, Duration duration, String jail) {
        String line = type + " " + name + " (" + player + ", " + address + ") by " + actor.getName()
                + " for " + duration + (type.equals("JAIL") ? " in " + (jail == null ? "the default jail" : jail) : "") + ": " + reason;
        sanctions.add(line);
        Server.print("[ShadowBasics] " + line);
        if (type.equals("BAN")) {
            getServer().banned().add(name.toLowerCase(Locale.ROOT));
            Player online = getServer().getPlayer(player);
            if (online != null) online.kick(Component.text("Banned: " + reason));
        }
    }
}
