package net.lorletix.blocker.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.blocker.BlockerCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base dei comandi del plugin: nome, alias, permesso e descrizione,
 * con i controlli e la gestione degli errori attorno all'esecuzione.
 */
public abstract class ShadowCommand implements BasicCommand {

    protected final BlockerCore core;

    private final String name;

    private final List<String> aliases = new ArrayList<>();

    private String permission;

    private String description = "";

    private boolean playerOnly;

    protected ShadowCommand(BlockerCore core, String name) {
        this.core = core;
        this.name = name;
    }

    /** Alias del nome principale, salvati in minuscolo. */
    protected ShadowCommand aliases(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                // Null and blank aliases are dropped, not stored.
                aliases.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return this;
    }

    /** Permesso con cui il comando è visibile e usabile. */
    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    /**
     * Descrizione del comando; null diventa una stringa vuota.
     */
    protected ShadowCommand description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    protected ShadowCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String descriptionText() {
        return description;
    }

    public String permission() {
        return permission;
    }

    public boolean canUse(CommandSender sender) {
        // A null permission means anyone may use the command.
        return permission == null || sender.hasPermission(permission);
    }

    /** Esecuzione di un comando già verificato nei permessi. */
    protected abstract void run(CommandCtx ctx);

    /**
     * Completamenti per l'argomento all'indice {@code argIndex}.
     *
     * <p>Non serve filtrare per {@code partial}: il filtro sul prefisso lo
     * applica il chiamante.
     */
    protected List<String> complete(CommandCtx ctx, int argIndex, String partial) {
        return List.of();
    }

    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // Player-only is tested before permission, so a console sender gets the player-only
        // message whatever its permissions are.
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        // From here on the permission has been checked, which run relies on.
        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure failure) {
            // Errore atteso: chi ha sbagliato il comando non deve vedere un errore interno.
            if (failure.messageKey() != null) {
                // A CommandFailure with a null key aborts silently. player(), fail() and require()
                // all end up in this branch.
                core.messages().send(sender, failure.messageKey(), failure.placeholders());
            }
        } catch (Exception e) {
            // Any other exception is reported and replaced by an id, so the sender never sees the
            // trace.
            String id = core.errors().report(e, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    public final Collection<String> suggest(CommandSourceStack source,
                                            String[] args) {
        if (permission != null && !source.getSender().hasPermission(permission)) {
            return List.of();
        }
        // With no arguments, completion targets index 0 with an empty prefix.
        int argIndex = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> raw = complete(new CommandCtx(core, source, args), argIndex, partial);
            if (raw.isEmpty()) {
                // Returned as is, possibly an immutable List.of().
                return raw;
            }
            // Case-insensitive prefix filter. Null entries from complete are dropped.
            String lower = partial.toLowerCase(Locale.ROOT);
            List<String> filtered = new ArrayList<>(raw.size());
            for (String value : raw) {
                if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                    filtered.add(value);
                }
            }
            return filtered;
        } catch (Exception ignored) {
            // I completamenti sono un extra: non deve mai rompere al posto del plugin.
            return List.of();
        }
    }

    /**
     * Errori previsti di un comando: chiave di messaggio più i suoi
     * segnaposto, mostrati al mittente.
     */
    public static final class CommandFailure extends RuntimeException {
        private final String messageKey;

        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // Null cause, suppression off and no writable stack trace, so no stack is captured.
            // This keeps the throw cheap as plain control flow.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            // The array is kept as given, not copied.
            this.placeholders = placeholders;
        }

        public String messageKey() {
            return messageKey;
        }

        public Object[] placeholders() {
            return placeholders;
        }
    }
}
