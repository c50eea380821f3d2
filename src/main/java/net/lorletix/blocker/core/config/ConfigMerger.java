package net.lorletix.blocker.core.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unisce un file già personalizzato dall'utente con il file equivalente di questa
 * versione del plugin.
 *
 * <p>Il principio e' uno solo e non si tocca: <b>mai sovrascrivere, mai cancellare</b>.
 * Qui si <i>aggiungono solo</i> i blocchi mancanti. Tutto quello che l'utente ha
 * scritto di proprio resta esattamente dov'era, riga per riga: valori,
 * motivi, commenti, separatori, l'ordine delle sezioni.</p>
 *
 * <p>Cosa e' un blocco: una chiave a colonna zero quando si unisce a livello root,
 * oppure una chiave a due spazi sotto la sezione indicata, insieme a tutto quello che
 * le sta sotto e ai commenti subito sopra.</p>
 */
public final class ConfigMerger {

    private ConfigMerger() {
    }

    /** Esito di un merge: il testo finale e cosa e' stato aggiunto. */
    public record Result(String text, List<String> added) {
        public boolean changed() {
            return !added.isEmpty();
        }
    }

    /**
     * Unisce a livello root, usato per config.yml e checks.yml. I blocchi sono le chiavi
     * a colonna zero.
     */
    public static Result mergeRoot(String bundled, String user) {
        return merge(bundled, user, null);
    }

    /**
     * Unisce sotto una sezione (es. checks). I blocchi sono le chiavi
     * due spazi piu' sotto quella sezione, che e' il livello dove stanno i check: cosi'
     * un check nuovo compare subito.
     */
    public static Result mergeSection(String bundled, String user, String parent) {
        return merge(bundled, user, parent);
    }

    private static Result merge(String bundled, String user, String parent) {
        // Without a bundled text there is nothing to add, so the user text comes back as is (a
        // null user becomes an empty string) and nothing counts as added.
        if (bundled == null || bundled.isBlank() || user == null) {
            return new Result(user == null ? "" : user, List.of());
        }

        // Sotto una sezione le chiavi cercate stanno a due spazi.
        int indent = parent == null ? 0 : 2;

        Map<String, String> fromJar = blocks(bundled, parent, indent);
        // An empty bundled map leaves the user file alone, even when the section itself is missing
        // from it.
        if (fromJar.isEmpty()) {
            return new Result(user, List.of());
        }
        // Keys are compared after quotes are stripped, so "name": in one file matches name: in the
        // other.
        Set<String> already = blocks(user, parent, indent).keySet();

        List<String> added = new ArrayList<>();
        StringBuilder additions = new StringBuilder();

        for (Map.Entry<String, String> entry : fromJar.entrySet()) {
            if (already.contains(entry.getKey())) {
                continue;
            }
            // Il blocco porta con se' i commenti e le righe vuote che stavano sopra di
            // lui nel file predefinito: cosi' resta chiaro che cosa fa.
            added.add(entry.getKey());
            additions.append(entry.getValue());
        }

        if (added.isEmpty()) {
            return new Result(user, List.of());
        }

        String merged = parent == null
                ? appendAtEnd(user, additions.toString(), added)
                : appendInsideSection(user, parent, additions.toString(), added);
        return new Result(merged, added);
    }

    /**
     * Spezza un documento nei suoi blocchi. Chiave = testo prima dei due punti di una riga
     * a quella indentazione. I commenti e le righe vuote subito sopra una chiave
     * appartengono a lei.
     */
    static Map<String, String> blocks(String doc, String parent, int indent) {
        Map<String, String> out = new LinkedHashMap<>();
        // The -1 limit keeps trailing empty lines. Comments or blank lines after the last key
        // never reach any block and are dropped.
        String[] lines = doc.replace("\r\n", "\n").split("\n", -1);

        boolean insideSection = parent == null;
        int sectionIndent = -1;
        String currentKey = null;
        StringBuilder currentText = new StringBuilder();
        StringBuilder pendingComments = new StringBuilder();

        for (String line : lines) {
            String trimmed = line.strip();

            if (parent != null && !insideSection) {
                if (trimmed.startsWith(parent + ":") && leading(line) == 0) {
                    insideSection = true;
                    sectionIndent = 0;
                }
                continue;
            }

            // Si esce quando riprende una chiave della sezione superiore.
            if (parent != null && sectionIndent >= 0) {
                boolean isRealLine = !trimmed.isEmpty() && !trimmed.startsWith("#");
                // With sectionIndent at 0, the first non-comment line at column zero ends the
                // section. Another line starting with the same parent key does not end it.
                if (isRealLine && leading(line) <= sectionIndent && !trimmed.startsWith(parent + ":")) {
                    break;
                }
            }

            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                pendingComments.append(line).append('\n');
                continue;
            }

            int lead = leading(line);
            // Only lines at exactly this many spaces open a block. Deeper lines, and keys that
            // fail isKey, become part of the current block.
            if (lead == indent && isKey(trimmed)) {
                if (currentKey != null) {
                    // If a key appears twice, the later text replaces the earlier one but keeps
                    // the first key's position in the map.
                    out.put(currentKey, currentText.toString());
                }
                currentKey = keyOf(trimmed);
                currentText = new StringBuilder();
                currentText.append(pendingComments);
                pendingComments.setLength(0);
                currentText.append(line).append('\n');
            } else if (currentKey != null) {
                // Continuazione del valore attuale: elenchi, scalari multiriga, figli.
                currentText.append(pendingComments);
                pendingComments.setLength(0);
                currentText.append(line).append('\n');
            } else {
                // Contenuto prima della prima chiave (intestazione del file).
                pendingComments.setLength(0);
            }
        }

        if (currentKey != null) {
            out.put(currentKey, currentText.toString());
        }
        return out;
    }

    /** Riconosce una riga di mapping: "chiave:" con la chiave fatta di caratteri semplici. */
    private static boolean isKey(String trimmed) {
        int colon = trimmed.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        // List items such as "- a: b" are not keys.
        if (trimmed.startsWith("-")) {
            return false;
        }
        for (int i = 0; i < colon; i++) {
            char c = trimmed.charAt(i);
            // A space before the colon, as in "a b: c", makes the line a continuation and not a
            // key.
            boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.'
                    || c == '"' || c == '\'';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static String keyOf(String trimmed) {
        String k = trimmed.substring(0, trimmed.indexOf(':')).strip();
        return k.replace("\"", "").replace("'", "");
    }

    private static int leading(String line) {
        int n = 0;
        // Only spaces are counted, so a line indented with tabs counts as column zero.
        while (n < line.length() && line.charAt(n) == ' ') {
            n++;
        }
        return n;
    }

    private static String appendAtEnd(String user, String extra, List<String> added) {
        StringBuilder out = new StringBuilder(user);
        // This keeps the header from joining the user's last line. An empty user text starts with
        // a newline.
        if (!user.endsWith("\n")) {
            out.append('\n');
        }
        out.append(header(added, "")).append(extra);
        return out.toString();
    }

    /**
     * Inserisce i blocchi nuovi a fine della sezione esistente, prima del successivo
     * blocco a colonna zero. Se la sezione manca la crea in fondo al file.
     */
    private static String appendInsideSection(String user, String parent, String extra,
                                              List<String> added) {
        String[] lines = user.replace("\r\n", "\n").split("\n", -1);
        int start = -1;
        int end = lines.length;

        for (int i = 0; i < lines.length; i++) {
            String trimmed = lines[i].strip();
            if (start < 0) {
                if (leading(lines[i]) == 0 && trimmed.startsWith(parent + ":")) {
                    start = i;
                }
                continue;
            }
            boolean isRealLine = !trimmed.isEmpty() && !trimmed.startsWith("#");
            if (isRealLine && leading(lines[i]) == 0) {
                end = i;
                break;
            }
        }

        if (start < 0) {
            // If the section is missing, it is created at column zero after the header, followed
            // by the bundled blocks, which are already indented two spaces.
            return appendAtEnd(user, parent + ":\n" + extra, added);
        }

        // Si salta a ritroso le righe vuote e i commenti che stanno appesi al blocco
        // successivo, altrimenti l'inserimento li stacca dalla sezione.
        int insertAt = end;
        // The walk stops at start + 1 so the insertion always lands after the section header.
        // Example: header at 3, next column-zero key at 10, lines 8 and 9 blank, so insertAt is 8.
        while (insertAt > start + 1) {
            String t = lines[insertAt - 1].strip();
            if (t.isEmpty() || t.startsWith("#")) {
                insertAt--;
            } else {
                break;
            }
        }

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < insertAt; i++) {
            out.append(lines[i]).append('\n');
        }
        out.append(header(added, "  ")).append(extra);
        // The tail is copied as it was and gets no newline after its last line, so the file keeps
        // its original ending. This path writes '\n' even where the user had "\r\n".
        for (int i = insertAt; i < lines.length; i++) {
            out.append(lines[i]);
            if (i < lines.length - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    private static String header(List<String> added, String indent) {
        return indent + "# --- Added by a ShadowBlocker update: " + String.join(", ", added) + "\n"
                + indent + "# The rest of the file was left untouched. If you do not need these, switch them off below.\n";
    }
}
