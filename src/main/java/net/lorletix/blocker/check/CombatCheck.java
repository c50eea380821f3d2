/*
 * Base for combat-family checks: each subclass judges one attack sample against the player's
 * tracked state and returns a violation, or null when in order.
 */
package net.lorletix.blocker.check;

import net.lorletix.blocker.check.combat.AttackSample;
import net.lorletix.blocker.player.Tracked;

/** Controllo che giudica un colpo del giocatore. */
public abstract class CombatCheck extends Check {

    protected CombatCheck(String id) {
        super(id, CheckType.COMBAT);
    }

    public abstract Violation inspect(Tracked data, AttackSample hit);
}
