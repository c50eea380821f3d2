package net.lorletix.blocker.check;

/** Base di ogni controllo. */
public abstract class Check {

    private final String id;
    private final CheckType type;
    /**
     * This field is volatile, so a reload or toggle from another thread is seen without locking.
     * Each read returns one whole immutable settings object.
     */
    private volatile CheckSettings settings;

    protected Check(String id, CheckType type) {
        this.id = id;
        this.type = type;
        this.settings = CheckSettings.defaults(id, type);
    }

    public final String id() { return id; }
    public final CheckType type() { return type; }
    public final CheckSettings settings() { return settings; }
    /**
     * A null value is ignored and the previous settings stay.
     */
    public final void settings(CheckSettings value) { if (value != null) this.settings = value; }
    public final boolean enabled() { return settings.enabled(); }

    /** Cosa rileva il controllo e quali sono i suoi possibili falsi positivi. */
    public abstract String description();
    public abstract String falsePositives();

    public final String descriptionKey() {
        // Message keys derive from the id: id "reach" gives "check.reach.detects".
        return "check." + id + ".detects";
    }

    public final String falsePositivesKey() {
        return "check." + id + ".false-positives";
    }

    /** Scorciatoia che riempie una violazione col peso gia letto dalla configurazione. */
    protected final Violation flag(String reasonKey, double measured, double expected,
                                   double threshold, String unit) {
        return new Violation(id, type, reasonKey, measured, expected, threshold, unit, settings.weight());
    }

    /** Margine d'errore che cresce col ping: perHundredMs ogni 100 ms di latenza, al massimo maxBonus. */
    protected static double pingAllowance(int ping, double perHundredMs, double maxBonus) {
        if (ping <= 0 || perHundredMs <= 0) return 0;
        // Example: ping 250, 0.1 per 100 ms and max 0.3 give min(0.3, 0.25) = 0.25. A ping or rate
        // of zero or less gives 0.
        return Math.min(maxBonus, (ping / 100.0) * perHundredMs);
    }
}
