package net.lorletix.blocker.license;

/**
 * What a tier may use. FREE keeps the last 50 pieces of evidence (in memory and in the local
 * archive) and has no MySQL, no automatic punishments, no cases, no assistant summary and no
 * export. PREMIUM lifts all of these; the evidence cap then comes from the settings.
 */
public record Limits(int maxEvidence, boolean evidenceOnDatabase, boolean mysql,
                     boolean autoPunish, boolean controlRequests, boolean aiSummary) {

    /** No cap on the evidence. */
    public static final int UNLIMITED = -1;

    public static final Limits FREE = new Limits(50, true, false, false, false, false);
    public static final Limits PREMIUM = new Limits(UNLIMITED, true, true, true, true, true);

    public boolean unlimitedEvidence() {
        return maxEvidence < 0;
    }

    /** A cap for people: "unlimited" when there is none. */
    public static String describe(int cap) {
        return cap < 0 ? "unlimited" : String.valueOf(cap);
    }
}
