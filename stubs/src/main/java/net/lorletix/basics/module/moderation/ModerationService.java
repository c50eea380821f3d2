// Stand-in of ShadowBasics' moderation service (stubs/): the member BasicsBridge calls, written from its call.
package net.lorletix.basics.module.moderation;

import java.time.Duration;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/** Applies a sanction: type (MUTE, JAIL, BAN), the player, who applies it, why, how long, which jail. */
public interface ModerationService {
    void punish(String type, UUID player, String name, String address, CommandSender actor,
                String reason, Duration duration, String jail);
}
