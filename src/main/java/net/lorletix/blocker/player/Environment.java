package net.lorletix.blocker.player;

/**
 * The physical surroundings and state of a player at one instant.
 *
 * <p>Immutable, so a check can judge the player by the circumstances recorded at the time of the
 * snapshot.
 */
public record Environment(
        // when and where
        long tick,
        long time,
        boolean onGround,
        boolean nearGround,
        boolean blockedAbove,
        boolean blockedHorizontally,
        boolean insideBlock,

        // what is in the way
        boolean inLiquid,
        boolean onClimbable,
        boolean inWeb,
        boolean onSlime,
        boolean onBed,
        boolean onIce,
        boolean onHoney,
        boolean inBubbleColumn,
        boolean onScaffolding,
        boolean nearPowderSnow,

        // capabilities and mode
        boolean flying,
        boolean allowFlight,
        boolean creative,
        boolean spectator,
        boolean gliding,
        boolean riptiding,
        boolean swimming,
        boolean sprinting,
        boolean sneaking,
        boolean sleeping,
        boolean insideVehicle,
        boolean dead,

        // effects currently acting on the body, by level (0 = none); 1 means amplifier 0
        int speedLevel,
        int slownessLevel,
        int jumpLevel,
        int levitationLevel,
        int slowFallingLevel,
        int hasteLevel,
        int miningFatigueLevel,
        int dolphinsGraceLevel,

        int depthStriderLevel,
        int soulSpeedLevel,
        int efficiencyLevel,
        boolean aquaAffinity,

        // geometry
        double x,
        double y,
        double z,
        double fallDistance,
        int ping,
        String world
) {

    /** An empty environment used when a snapshot could not be taken, such as a missing chunk. */
    public static Environment unknown() {
        // Its time is 0, so fresh() is always false for this value, whatever the limit.
        return new Environment(
                0, 0,
                false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,
                false, false, false, false,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, false,
                0, 0, 0, 0, 0, ""
        );
    }

    /**
     * The time > 0 guard rejects unknown() snapshots. A timestamp later than now also passes,
     * since the difference is negative.
     */
    public boolean fresh(long now, long maxAgeMillis) {
        return time > 0 && now - time <= maxAgeMillis;
    }

    /** Anything here that changes how far a player can travel per tick. */
    public boolean physicsAltered() {
        // Creative or spectator mode alone does not count here; only flying does. Speed, jump
        // boost and slowness are left to the caller.
        return inLiquid
                || onClimbable
                || inWeb
                || onSlime
                || onHoney
                || inBubbleColumn
                || onScaffolding
                || gliding
                || riptiding
                || insideVehicle
                || flying
                || levitationLevel > 0
                || slowFallingLevel > 0
                || onBed;
    }

    /** States in which the player's movement is not judged at all. */
    public boolean movementExempt() {
        // Riding a vehicle both exempts movement and alters physics, so checks that test only
        // physicsAltered still see it.
        return spectator || dead || sleeping || insideVehicle;
    }
}
