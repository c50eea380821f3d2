package net.lorletix.blocker.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Public surface for other plugins. apiVersion() numbers this surface on its own, while version()
 * reports the plugin's version.
 */
public interface ShadowBlockerAPI {
    int apiVersion();
    String version();

    /**
     * For a player who is not tracked, every read returns 0 or an empty map instead of failing.
     */
    double score(UUID player);
    double score(UUID player, String checkId);
    Map<String, Double> scores(UUID player);
    int violations(UUID player);

    List<String> checkIds();
    boolean checkEnabled(String checkId);
    boolean observationOnly();

    /** Sospende i controlli per una durata; false se il tipo non esiste o il giocatore non e tracciato. */
    boolean suspend(Player player, String type, long millis);

    /**
     * This also resets buffers and punishment state, so the next suspicious sample does not land
     * on a half-filled buffer.
     */
    void clearScore(UUID player);

    /**
     * Riceve una segnalazione da un altro plugin e la aggiunge al punteggio di ShadowBlocker, con prova, avviso
     * allo staff e valutazione dei provvedimenti come per ogni altro controllo.
     *
     * @param player    il giocatore segnalato.
     * @param source    chi segnala.
     * @param name      il controllo o ambito che ha osservato.
     * @param weight    il peso da dare; i valori negativi non abbassano il punteggio.
     * @param detail    una frase breve di contesto, puo essere vuota o null.
     * @return          il punteggio aggiornato, 0 se la segnalazione non e stata registrata.
     */
    double report(Player player, String source, String name, double weight, String detail);
}
