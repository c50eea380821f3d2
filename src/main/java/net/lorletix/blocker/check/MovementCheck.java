package net.lorletix.blocker.check;

import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/** Controllo che giudica un singolo campione di movimento insieme all'ambiente del giocatore. */
public abstract class MovementCheck extends Check {

    protected MovementCheck(String id) {
        super(id, CheckType.MOVEMENT);
    }

    /**
     * Judges one movement sample within its environment. Null means this sample shows no
     * violation.
     */
    public abstract Violation inspect(Tracked data, MoveSample move, Environment environment);
}
