/*
 * Base for interaction-family checks: the constructor fixes the family, and each subclass judges
 * one interaction sample, returning a violation or null.
 */
package net.lorletix.blocker.check;

import net.lorletix.blocker.check.interaction.InteractionSample;
import net.lorletix.blocker.player.Tracked;

/** Controllo che giudica una manipolazione del mondo. */
public abstract class InteractionCheck extends Check {

    protected InteractionCheck(String id) {
        super(id, CheckType.INTERACTION);
    }

    public abstract Violation inspect(Tracked data, InteractionSample sample);
}
