package net.lorletix.blocker.integration;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.UUID;

import net.lorletix.blocker.BlockerCore;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The bridge with ShadowBasics: the mute, the jail and
 * the ban are applied with *its* own tools, not reimplemented here.
 *
 * The service is not in a compiled API, so it is reached
 * with reflection: looked up once in `detect` and memorised.
 * If ShadowBasics is missing, its moderation module is off or the hook fails,
 * `punish` returns `false` and only the internal punishments (KICK, COMMAND) remain.
 */
public final class BasicsBridge {

    private static final String SERVICE = "net.lorletix.basics.module.moderation.ModerationService";

    private final BlockerCore core;
    private volatile Object moderation;
    private volatile Method punish;
    private volatile String status = "missing";
    private boolean announced;
    private boolean announcedMissing;

    public BasicsBridge(BlockerCore core) {
        this.core = core;
    }

    public void detect() {
        // Both fields are cleared first, so a re-detect that fails leaves available() false
        // instead of keeping an old hook.
        moderation = null;
        punish = null;
        Plugin basics = Bukkit.getPluginManager().getPlugin("ShadowBasics");
        if (basics == null || !basics.isEnabled()) {
            status = "missing";
            return;
        }
        try {
            Object shadowCore = basics.getClass().getMethod("core").invoke(basics);
            // The class is resolved through ShadowBasics' own class loader, because the type lives
            // there. Passing false skips its static initialiser.
            Class<?> type = Class.forName(SERVICE, false, basics.getClass().getClassLoader());
            Method serviceOrNull = shadowCore.getClass().getMethod("serviceOrNull", Class.class);
            serviceOrNull.setAccessible(true);
            // serviceOrNull answers null when the moderation module is switched off in
            // ShadowBasics.
            Object service = serviceOrNull.invoke(shadowCore, type);
            if (service == null) {
                // The module is disabled in ShadowBasics: we respect it.
                status = "moderation module off";
                announceMissing("the moderation module of ShadowBasics is off");
                return;
            }
            Method method = type.getMethod("punish", String.class, UUID.class, String.class,
                    String.class, CommandSender.class, String.class, Duration.class, String.class);
            method.setAccessible(true);
            this.moderation = service;
            this.punish = method;
            this.status = "ShadowBasics";
            // The success message is logged once for the lifetime of this bridge, however many
            // times detect runs again.
            if (!announced) {
                announced = true;
                core.logger().info("ShadowBasics found: mute, jail and ban are applied with its own tools, not reimplemented here.");
            }
        } catch (Throwable different) {
            moderation = null;
            punish = null;
            status = "hook failed";
            announceMissing("ShadowBasics is here but its moderation service does not answer as expected ("
                    + different.getClass().getSimpleName() + ")");
        }
    }

    public boolean available() {
        return moderation != null && punish != null;
    }

    public String status() {
        return status;
    }

    /**
     * Applies the sanction with the tools of ShadowBasics. `duration` is the
     * length of the sanction, `jail` the jail to use. Returns `false` if the
     * bridge is not hooked or ShadowBasics refused the call.
     */
    public boolean punish(String type, Player target, CommandSender actor, String reason, Duration duration, String jail) {
        // The volatile fields are read once into locals, so a concurrent detect or failure that
        // clears them cannot change them between the null check and the invoke.
        Object service = moderation;
        Method method = punish;
        if (service == null || method == null || target == null) {
            return false;
        }
        try {
            // This is null when the player has no resolved socket address, and it is passed on as
            // null.
            String address = addressOf(target);
            method.invoke(service, type, target.getUniqueId(), target.getName(),
                    address, actor, reason, duration, jail);
            return true;
        } catch (Throwable failure) {
            core.errors().note("punishments", "ShadowBasics refused the punishment " + type + ": " + failure);
            // The hook is dropped until the next `detect`.
            moderation = null;
            punish = null;
            status = "hook failed";
            return false;
        }
    }

    private static String addressOf(Player player) {
        InetSocketAddress socket = player.getAddress();
        if (socket == null || socket.getAddress() == null) {
            return null;
        }
        return socket.getAddress().getHostAddress();
    }

    private void announceMissing(String what) {
        // The missing or failed warning is given once, even if detect fails repeatedly for
        // different reasons.
        if (announcedMissing) {
            return;
        }
        announcedMissing = true;
        core.logger().warning("ShadowBlocker: " + what + ".");
        core.logger().warning("Automatic punishments of type MUTE, JAIL and BAN stay OFF. Staff alerts and the evidence log work all the same, and so do KICK and COMMAND.");
    }
}
