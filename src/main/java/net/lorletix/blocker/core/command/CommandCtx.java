/*
 * Wraps a Paper command source and its argument array for one command call: reading arguments by
 * index, finding players, sending messages and checking permissions. Failures are thrown as
 * ShadowCommand.CommandFailure, which ShadowCommand.execute catches and turns into a message for
 * the sender. Blank arguments count as absent everywhere, so str, lower and intOr fall back for ""
 * as well as for an index past the end.
 */
package net.lorletix.blocker.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.Locale;

import net.lorletix.blocker.BlockerCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Argument reading, targets and feedback, with one code path behind. */
public final class CommandCtx {

    private final BlockerCore core;
    private final CommandSourceStack source;
    private final String[] args;

    public CommandCtx(BlockerCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes an empty one, so the index checks below never dereference null.
        this.args = args == null ? new String[0] : args;
    }

    public BlockerCore core() {
        return core;
    }

    public CommandSender sender() {
        return source.getSender();
    }

    /**
     * This throws instead of returning null; use playerOrNull where a console sender is
     * acceptable.
     */
    public Player player() {
        if (source.getSender() instanceof Player player) {
            return player;
        }
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    public Player playerOrNull() {
        return source.getSender() instanceof Player player ? player : null;
    }

    public boolean isPlayer() {
        return source.getSender() instanceof Player;
    }

    public String[] args() {
        return args;
    }

    public int size() {
        return args.length;
    }

    /**
     * A negative index is not guarded and throws ArrayIndexOutOfBoundsException.
     */
    public boolean has(int index) {
        return index < args.length && !args[index].isBlank();
    }

    public String str(int index) {
        return has(index) ? args[index] : null;
    }

    public String str(int index, String fallback) {
        return has(index) ? args[index] : fallback;
    }

    /**
     * The fallback is lowercased too; the result is null only when the argument is missing and the
     * fallback is null.
     */
    public String lower(int index, String fallback) {
        String value = str(index, fallback);
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    /** Everything from an index onward as single string. For free-form text. */
    public String rest(int index) {
        // The arguments are joined with single spaces: with args [ban, Steve, too, fast], rest(2)
        // gives "too fast".
        if (index >= args.length) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, index, args.length));
    }

    /**
     * Non-numeric text and values outside the int range, such as "abc" or "3000000000", return the
     * fallback instead of failing.
     */
    public int intOr(int index, int fallback) {
        if (!has(index)) {
            return fallback;
        }
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** The named player must be online, or there is nothing to act on. */
    public Player onlinePlayer(int index) {
        String name = str(index);
        if (name == null) {
            throw fail("command.unknown-player", "name", "?");
        }
        // An exact name match is tried first; if none is found, Bukkit's lookup that also accepts
        // a partial name is used.
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            player = Bukkit.getPlayer(name);
        }
        if (player == null) {
            throw fail("command.unknown-player", "name", name);
        }
        return player;
    }

    /** An offline player is also good enough: many operations only need the UUID. */
    public OfflinePlayer offlinePlayer(String name) {
        // Unlike onlinePlayer, this reads the name directly rather than through an argument index.
        // The final Bukkit.getOfflinePlayer call returns a player object even for a name never
        // seen on the server.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached != null ? cached : Bukkit.getOfflinePlayer(name);
    }

    public void msg(String key, Object... placeholders) {
        core.messages().send(sender(), key, placeholders);
    }

    public void raw(String text, Object... placeholders) {
        core.messages().sendRaw(sender(), text, placeholders);
    }

    /** Builds the failure to throw, which stops the execution and shows an error key. */
    public ShadowCommand.CommandFailure fail(String key, Object... placeholders) {
        return new ShadowCommand.CommandFailure(key, placeholders);
    }

    /** Gives back the boolean so that it can be combined with other checks. */
    public boolean permission(String node) {
        return sender().hasPermission(node);
    }

    /**
     * This is the throwing counterpart of permission; the missing node is passed to the message as
     * "perm".
     */
    public void require(String node) {
        if (!sender().hasPermission(node)) {
            throw fail("command.no-permission", "perm", node);
        }
    }
}
