package net.lorletix.blocker.punish;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The configured ladder: which actions fire at which violation score.
 */
public final class PunishmentLadder {

    /** One step: at this score, do this. */
    public record Step(double score, PunishmentAction action, long duration,
                       String reason, String command) {

        /**
         * A duration of zero or less means permanent; the service then passes a null Duration.
         */
        public boolean permanent() { return duration <= 0; }
    }

    private final List<Step> steps = new ArrayList<>();

    public void set(List<Step> value) {
        steps.clear();
        if (value != null) steps.addAll(value);
        // Kept in ascending score order. pending() stops early and lowestScore() reads the first
        // entry, and both rely on this. Steps with equal scores keep their configured order.
        steps.sort((a, b) -> Double.compare(a.score(), b.score()));
    }

    public List<Step> steps() { return Collections.unmodifiableList(steps); }

    public boolean isEmpty() { return steps.isEmpty(); }

    /**
     * The steps that apply at this score and lie above the highest score already applied.
     */
    public List<Step> pending(double score, double highestApplied) {
        List<Step> pending = new ArrayList<>(2);
        for (Step step : steps) {
            // Picks steps in the range (highestApplied, score]. With steps at 10, 20 and 30,
            // highestApplied 10 and score 25, only the 20 step is returned.
            if (step.score() > score) break;
            if (step.score() <= highestApplied) continue;
            pending.add(step);
        }
        return pending;
    }

    public static double highest(List<Step> applied) {
        // An empty list gives 0, the same baseline resetPunished() restores.
        double high = 0;
        for (Step step : applied) high = Math.max(high, step.score());
        return high;
    }

    /** The first step that uses the given action. */
    public Step firstOf(PunishmentAction action) {
        for (Step step : steps) {
            if (step.action() == action) return step;
        }
        return null;
    }

    public double lowestScore() {
        // An empty ladder gives Double.MAX_VALUE, so every score counts as below it.
        return steps.isEmpty() ? Double.MAX_VALUE : steps.get(0).score();
    }
}
