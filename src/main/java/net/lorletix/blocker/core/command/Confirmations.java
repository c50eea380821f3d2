package net.lorletix.blocker.core.command;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.core.text.Buttons;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Confirmations for destructive actions.
 *
 * <p>The operation does not travel in the click: the button carries a token
 * and the action is waiting server-side. The token expires after two minutes
 * and is removed when used, so nothing runs twice.
 */
public final class Confirmations {

    /**
     * 120,000 ms, the two minutes of the class comment.
     */
    private static final long LIFETIME = 120_000L;

    private record Pending(Runnable action, String describe, long expiresAt) {
    }

    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final BlockerCore core;

    public Confirmations(BlockerCore core) {
        this.core = core;
    }

    /** Registers the action and writes the message with the two buttons. */
    public void ask(CommandSender sender, String questionKey, Object[] placeholders, Runnable action) {
        // The first 8 hex characters of a random UUID.
        String token = UUID.randomUUID().toString().substring(0, 8);
        // Rendered once, for the error report if the action later fails.
        String describe = core.messages().plain(core.messages().render(sender, questionKey, placeholders));
        // The key joins sender identity and token, so a token only works for the sender who
        // received it. Every non-player sender shares "console".
        pending.put(key(sender) + ":" + token,
                new Pending(action, describe, System.currentTimeMillis() + LIFETIME));
        core.messages().send(sender, questionKey, placeholders);
        sender.sendMessage(buttons(sender, token));
    }

    /** A question whose text is already rendered. */
    public void askRaw(CommandSender sender, Component question, String describe, Runnable action) {
        String token = UUID.randomUUID().toString().substring(0, 8);
        pending.put(key(sender) + ":" + token,
                new Pending(action, describe, System.currentTimeMillis() + LIFETIME));
        sender.sendMessage(question);
        sender.sendMessage(buttons(sender, token));
    }

    private Component buttons(CommandSender sender, String token) {
        String locale = core.messages().localeTagOf(sender);
        // Built-in labels are used when the locale has no entry or only a blank one.
        String yes = orElse(core.messages().rawOrNull(locale, "common.button.confirm"), "&a&l[ CONFERMA ]");
        String no = orElse(core.messages().rawOrNull(locale, "common.button.cancel"), "&c&l[ ANNULLA ]");
        String yesTip = core.messages().rawOrNull(locale, "common.button.confirm-tip");
        String noTip = core.messages().rawOrNull(locale, "common.button.cancel-tip");
        // The root label may have been registered under its full name.
        String root = core.labels().label("admin");
        return core.messages().parse(
                Buttons.run(yes, root + " confirm " + token, yesTip)
                        + "  "
                        + Buttons.run(no, root + " cancel " + token, noTip));
    }

    /**
     * Executes or discards: the only exit from the tokens.
     */
    public void handle(CommandSender sender, String token, boolean yes) {
        if (token == null || token.isBlank()) {
            core.messages().send(sender, "admin.confirm-expired");
            return;
        }
        // Removed before the expiry check, so an expired entry is consumed too.
        // ConcurrentHashMap.remove is atomic, so two clicks on one token cannot both get it.
        Pending found = pending.remove(key(sender) + ":" + token);
        if (found == null || found.expiresAt() < System.currentTimeMillis()) {
            // Same answer whether the token never existed, belonged to another
            // admin or has expired: whoever presses it knows nothing about it.
            core.messages().send(sender, "admin.confirm-expired");
            return;
        }
        if (!yes) {
            core.messages().send(sender, "admin.cancelled");
            return;
        }
        // The action runs on the global scheduler, not in the command call. Failures are reported
        // with an id shown to the sender.
        core.scheduler().global(() -> {
            try {
                found.action().run();
            } catch (Exception failure) {
                String id = core.errors().report(failure, "conferma: " + found.describe());
                core.messages().send(sender, "command.internal-error", "id", id);
            }
        });
    }

    /** Drops the confirmations that have expired. Run periodically. */
    public void purge() {
        long now = System.currentTimeMillis();
        // Otherwise expiry is only checked when a token is used, and unanswered entries would stay
        // in the map.
        pending.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
    }

    public int size() {
        return pending.size();
    }

    private static String key(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId().toString() : "console";
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
