package net.lorletix.blocker.core.text;

import java.util.Arrays;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Text as the messages write it: {@code &} colour codes mixed with MiniMessage tags.
 */
public final class Text {

    private static final String[] COLOURS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };
    /** &k, &l, &m, &n, &o in order. */
    private static final String[] DECORATIONS = {
            "obfuscated", "bold", "strikethrough", "underlined", "italic"
    };

    private Text() {
    }

    /**
     * User text made inert: tags, placeholders and colour codes show as typed. Null becomes an
     * empty string.
     */
    public static String escape(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' || c == '<' || c == '&') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /** The text without colours or tags, as a reader would see it. */
    public static String strip(String raw) {
        if (raw == null) return "";
        return PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage().deserialize(tags(raw)));
    }

    /**
     * Turns {@code &} codes into MiniMessage tags. A colour ends the decorations before it, as
     * in the legacy codes; they are switched off ({@code <!bold>}) rather than closed, so a
     * click or hover tag around them stays open. {@code \&} is a literal ampersand.
     */
    static String tags(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        boolean[] active = new boolean[DECORATIONS.length];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                // Other escapes (\< and \\) are MiniMessage's and stay for it.
                if (next != '&') out.append(c);
                out.append(next);
                continue;
            }
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                int colour = "0123456789abcdef".indexOf(code);
                int decoration = "klmno".indexOf(code);
                if (colour >= 0) {
                    for (int d = 0; d < active.length; d++) {
                        if (active[d]) out.append("<!").append(DECORATIONS[d]).append('>');
                        active[d] = false;
                    }
                    out.append('<').append(COLOURS[colour]).append('>');
                    i++;
                    continue;
                }
                if (decoration >= 0) {
                    active[decoration] = true;
                    out.append('<').append(DECORATIONS[decoration]).append('>');
                    i++;
                    continue;
                }
                if (code == 'r') {
                    Arrays.fill(active, false);
                    out.append("<reset>");
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
