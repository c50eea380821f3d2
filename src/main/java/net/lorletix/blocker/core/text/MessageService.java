package net.lorletix.blocker.core.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.blocker.core.config.ConfigFile;
import net.lorletix.blocker.core.config.ConfigService;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * I messaggi, nella lingua di chi legge.
 *
 * <p>Each file lang/&lt;id&gt;.yml is a language (id = the file name, e.g. it_IT). A player reads
 * the language of their client when it is loaded, everyone else the default one
 * ({@code messages.default-locale} in config.yml). A key missing in the reader's language is
 * taken from the default one, and a key missing there too shows as the key itself. Texts mix
 * {@code &} colour codes with MiniMessage tags; a list in the file is sent as lines.
 */
public final class MessageService {

    private static final String FALLBACK_LOCALE = "en_US";

    private final ConfigService configs;
    /** By lower-case id, in the order the files were found. Replaced whole on load. */
    private volatile Map<String, ConfigFile> languages = Map.of();
    private volatile String defaultLocale = FALLBACK_LOCALE;
    /** A player's client locale and the language it gave, until it changes or they leave. */
    private final Map<UUID, Choice> chosen = new ConcurrentHashMap<>();

    private record Choice(Locale client, String language) {
    }

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /** Reads the languages again from the files ConfigService has just loaded. */
    public void load() {
        Map<String, ConfigFile> found = new LinkedHashMap<>();
        for (ConfigFile file : configs.inFolder("lang")) {
            String id = idOf(file);
            // Only lang/<id>.yml: files in subfolders are not languages.
            if (id.contains("/")) continue;
            found.put(id.toLowerCase(Locale.ROOT), file);
        }
        ConfigFile main = configs.main();
        String wanted = main == null ? FALLBACK_LOCALE : main.getString("messages.default-locale", FALLBACK_LOCALE);
        languages = found;
        ConfigFile picked = found.get(wanted.toLowerCase(Locale.ROOT));
        defaultLocale = picked == null ? FALLBACK_LOCALE : idOf(picked);
        chosen.clear();
    }

    /** The ids of the loaded languages. */
    public List<String> languages() {
        List<String> ids = new ArrayList<>();
        for (ConfigFile file : languages.values()) ids.add(idOf(file));
        return ids;
    }

    public String defaultLocale() {
        return defaultLocale;
    }

    public Locale defaultJavaLocale() {
        return javaLocale(defaultLocale);
    }

    /** The language id the sender reads. */
    public String localeTagOf(CommandSender sender) {
        if (!(sender instanceof Player player)) return defaultLocale;
        Locale client = player.locale();
        Choice choice = chosen.get(player.getUniqueId());
        if (choice == null || !choice.client().equals(client)) {
            ConfigFile file = languages.get(client.toString().toLowerCase(Locale.ROOT));
            choice = new Choice(client, file == null ? defaultLocale : idOf(file));
            chosen.put(player.getUniqueId(), choice);
        }
        return choice.language();
    }

    /** The Java locale of the sender's language, for numbers and dates. */
    public Locale locale(CommandSender sender) {
        return javaLocale(localeTagOf(sender));
    }

    /** Drops what is kept about a player who left. */
    public void forget(UUID player) {
        chosen.remove(player);
    }

    /** The unparsed text of a key in a language, else in the default one; null if missing. */
    public String rawOrNull(String locale, String key) {
        String text = text(locale, key);
        if (text == null && !defaultLocale.equalsIgnoreCase(locale)) {
            text = text(defaultLocale, key);
        }
        return text;
    }

    /** A word or short text for the sender; {@code fallback} when the key is missing or blank. */
    public String label(CommandSender to, String key, String fallback) {
        return orElse(rawOrNull(localeTagOf(to), key), fallback);
    }

    /** The same in the default language. */
    public String label(String key, String fallback) {
        return orElse(rawOrNull(defaultLocale, key), fallback);
    }

    public Component render(CommandSender to, String key, Object... placeholders) {
        String text = rawOrNull(localeTagOf(to), key);
        return parse(text == null ? key : text, placeholders);
    }

    public void send(CommandSender to, String key, Object... placeholders) {
        to.sendMessage(render(to, key, placeholders));
    }

    /** Sends text written in code, with the same colours, tags and placeholders as a message. */
    public void sendRaw(CommandSender to, String text, Object... placeholders) {
        to.sendMessage(parse(text, placeholders));
    }

    /**
     * {@code &} codes, MiniMessage tags and {@code <name>} placeholders, given as name/value
     * pairs. Values go in as text to parse: user text must pass through {@link Text#escape}.
     */
    public Component parse(String text, Object... placeholders) {
        return MiniMessage.miniMessage().deserialize(Text.tags(fill(text, placeholders)));
    }

    public String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private String text(String locale, String key) {
        ConfigFile file = locale == null ? null : languages.get(locale.toLowerCase(Locale.ROOT));
        if (file == null) return null;
        List<String> lines = file.getStringList(key);
        if (!lines.isEmpty()) return String.join("\n", lines);
        return file.getString(key, null);
    }

    private static String fill(String text, Object... placeholders) {
        if (placeholders == null || placeholders.length < 2 || text.indexOf('<') < 0) return text;
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            values.put(String.valueOf(placeholders[i]), placeholders[i + 1] == null ? "" : String.valueOf(placeholders[i + 1]));
        }
        // One pass, so a value that looks like a placeholder is not filled again.
        StringBuilder out = new StringBuilder(text.length() + 32);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                out.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '<') {
                int end = text.indexOf('>', i + 1);
                String value = end < 0 ? null : values.get(text.substring(i + 1, end));
                if (value != null) {
                    out.append(value);
                    i = end;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** "lang/it_IT.yml" gives "it_IT". */
    private static String idOf(ConfigFile file) {
        String name = file.id().substring("lang/".length());
        return name.substring(0, name.length() - ".yml".length());
    }

    private static Locale javaLocale(String id) {
        return Locale.forLanguageTag(id.replace('_', '-'));
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
