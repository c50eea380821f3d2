// Stand-in of the ShadowGames service (stubs/): the members SuiteBridge calls, written from its calls.
package net.lorletix.games.api;

import java.util.UUID;

/** ShadowGames' service: the version and the arena a player is in. */
public interface ShadowGamesAPI {
    String version();

    /** The name of the player's arena, or null when they are in none. */
    String arenaOf(UUID player);
}
