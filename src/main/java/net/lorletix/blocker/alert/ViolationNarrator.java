package net.lorletix.blocker.alert;

import java.util.Locale;
import java.util.Map;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.evidence.Evidence;
import net.lorletix.blocker.player.Tracked;

/**
 * Racconta una violazione con parole umane.
 *
 * Due modi di usare le stesse informazioni: il riassunto fatto in casa e il prompt per un LLM
 * esterno. Qui non si chiama nessuna API: si prepara soltanto il testo.
 *
 * I testi di base stanno nel dizionario della lingua predefinita del server.
 */
public final class ViolationNarrator {

    /**
     * Static-only helper, never instantiated.
     */
    private ViolationNarrator() {
    }

    /** Il riassunto da mostrare nella chat al posto di poche righe di numeri. */
    public static String summarise(BlockerCore core, Evidence evidence, Tracked data) {
        if (evidence == null) {
            return text(core, "narrator.unknown", "Violation with no details.");
        }
        Locale locale = localeOf(core);
        StringBuilder story = new StringBuilder();

        story.append(evidence.playerName()).append(' ').append(plainLanguage(core, evidence));
        story.append(". ");

        double excess = evidence.excessPercent();
        // Thresholds are exclusive: 140% is high, exactly 100% is medium, and exactly 40% is low.
        String severity = excess > 100 ? text(core, "narrator.excess.high", "That is more than double the limit")
                : excess > 40 ? text(core, "narrator.excess.medium", "That is well over the limit")
                : text(core, "narrator.excess.low", "That is just over the limit");
        String unitLabel = text(core, evidence.unitKey(), evidence.unit());
        story.append(severity).append(" (").append(evidence.measurement(locale, unitLabel, labels(core))).append(").");

        if (data != null) {
            int hits = data.score().totalHits();
            // A first hit adds nothing; the count appears from the second hit on.
            if (hits > 1) {
                story.append(' ').append(text(core, "narrator.repeat",
                        "This is time number <count> since they connected.").replace("<count>", String.valueOf(hits)));
            }
            int ping = data.ping();
            // Only above 200 ms. Exactly 200 is not mentioned.
            if (ping > 200) {
                story.append(' ').append(text(core, "narrator.latency",
                        "They have <ping> ms of latency, which makes the measurement less reliable.")
                        .replace("<ping>", String.valueOf(ping)));
            }
        }

        // Lists of 120 characters or more are dropped, not cut short, to keep the chat line short.
        String around = evidence.context().get("blocks-around");
        if (around != null && !around.isBlank() && around.length() < 120) {
            story.append(' ').append(text(core, "narrator.around", "Around them: <blocks>.")
                    .replace("<blocks>", around));
        }
        return story.toString();
    }

    /** La frase semplice che dice cosa ha fatto il giocatore, secondo il check. */
    private static String plainLanguage(BlockerCore core, Evidence evidence) {
        // Lower-cased with Locale.ROOT, so the match and the message key do not depend on the
        // default locale. The default branch still shows the id in its original case.
        String id = evidence.checkId().toLowerCase(Locale.ROOT);

        // Le frasi vivono nel dizionario; queste restano come rete di sicurezza.
        String fallback = switch (id) {
            case "fly" -> "rose into the air more than the game's gravity allows";
            case "speed" -> "moved faster than the game allows";
            case "jump" -> "jumped higher than is possible";
            case "climb" -> "kept climbing against a wall, with no ladder or vine";
            case "phase" -> "stayed inside a full block while still moving";
            case "nofall" -> "claimed to be on the ground while falling, which is how fall damage is avoided";
            case "reach" -> "hit someone from further away than their arm reaches";
            case "clicks" -> "clicked in a way too regular for a hand";
            case "angle" -> "hit someone they were not looking at";
            case "wallhit" -> "hit someone who had a wall in the way";
            case "aim" -> "snapped their head around at the exact moment of the hit";
            case "fastbreak" -> "broke a block far faster than is possible";
            case "nuker" -> "broke several blocks in the same instant, while the game allows one";
            case "interactreach" -> "touched a block from further away than is possible";
            case "visibility" -> "acted on a block they could not see";
            case "place" -> "placed a block against nothing, or without looking at it";
            case "rate" -> "sent more packets than the game produces, which usually means a sped-up clock";
            case "order" -> "sent packets in an order the game does not produce";
            case "field" -> "sent values the game never produces";
            default -> "triggered the " + evidence.checkId() + " check";
        };
        // A dictionary entry always wins over the fallback above.
        return text(core, "narrator.check." + id, fallback);
    }

    /** Prompt completo da copiare in un LLM: istruzioni, testo dell'evidenza, altri check. */
    public static String prompt(BlockerCore core, Evidence evidence, Tracked data) {
        // Unlike summarise, evidence must not be null here.
        StringBuilder text = new StringBuilder();
        text.append(text(core, "narrator.prompt",
                "Explain in TWO lines, to a staff member who does not know what an anticheat is,"
                        + " what happened and how suspicious it is. Do not invent anything: use only this data."));
        text.append("\n\n");
        text.append(evidence.fullText(labels(core), localeOf(core)));

        if (data != null) {
            // snapshot: una copia dello score a questo istante.
            Map<String, Double> scores = data.score().snapshot(System.currentTimeMillis());
            // The line is added only when the snapshot has more than one entry. Names follow the
            // map's iteration order.
            if (scores.size() > 1) {
                text.append(text(core, "narrator.prompt-other-checks",
                        "Other checks triggered for the same player: "));
                boolean first = true;
                for (Map.Entry<String, Double> entry : scores.entrySet()) {
                    if (!first) {
                        text.append(", ");
                    }
                    first = false;
                    text.append(entry.getKey());
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** Le etichette dell'evidenza, dal dizionario; in inglese se manca il core. */
    public static Evidence.Labels labels(BlockerCore core) {
        if (core == null) {
            return Evidence.Labels.ENGLISH;
        }
        // Labels use the server's default language, not the reader's.
        return (key, fallback) -> core.messages().label(key, fallback);
    }

    private static String text(BlockerCore core, String key, String fallback) {
        // A null core is allowed everywhere in this class and yields the English fallback.
        return core == null ? fallback : core.messages().label(key, fallback);
    }

    private static Locale localeOf(BlockerCore core) {
        return core == null ? Locale.ROOT : core.messages().defaultJavaLocale();
    }
}
