/*
 * Holds the per-player state that the checks and the punishment service read and update between
 * ticks: identity, score and exemption holders, sliding windows, per-check violation buffers,
 * alert cooldowns, and movement and interaction counters. Most members are plain getters and
 * setters, but several setters clamp their input: ping, air ticks and inside-block ticks never go
 * below zero, the punished mark only rises, and a null environment is ignored. forgetPosition
 * clears the position-bound part in one call, while buffers, score and punishment progress remain.
 * Flags and derived values are volatile or kept in concurrent maps, and the snapshot request uses
 * an atomic compare-and-set so that only one claimant wins.
 */
package net.lorletix.blocker.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lorletix.blocker.check.CheckType;
import net.lorletix.blocker.exempt.Exemptions;
import net.lorletix.blocker.packet.PacketWindow;
import net.lorletix.blocker.score.ScoreBoard;

/**
 * Everything the module remembers about one player between ticks.
 */
public final class Tracked {

    private final UUID id;
    private volatile String name;
    /**
     * Set once, at construction, from the wall clock in epoch milliseconds.
     */
    private final long joinedAt = System.currentTimeMillis();

    // --- identity-independent state ------------------------------------------------

    private final Exemptions exemptions = new Exemptions();
    private final ScoreBoard score = new ScoreBoard();
    private final PositionTrail trail = new PositionTrail();

    /** Per-check violation buffers. */
    private final Map<String, Double> buffers = new ConcurrentHashMap<>();
    /** Last alert per check, so the staff feed is not spammed. */
    private final Map<String, Long> lastAlert = new ConcurrentHashMap<>();

    // --- derived state ----------------------------------------------------------------

    private volatile Environment environment = Environment.unknown();
    /**
     * Null until the first move is recorded, and null again after forgetPosition.
     */
    private volatile MoveSample lastMove;
    private volatile int ping;
    private volatile boolean exemptByPermission;
    /** Highest score already punished, per player, so one step is not applied twice. */
    private volatile double punishedUpTo;
    /** A snapshot has been requested and not yet claimed. */
    private final AtomicBoolean needsSnapshot = new AtomicBoolean();

    private final PacketWindow packets = new PacketWindow();
    private final ClickWindow clicks = new ClickWindow();
    private final RotationWindow rotations = new RotationWindow();

    // --- timing state read by multiple checks ---------------------------------------

    // movement bookkeeping
    private double previousDy;
    private int airTicks;
    private double groundY;
    private long lastGroundTime;
    private double peakY;
    private int movesThisClientTick;

    // speed window for the baseline
    private final double[] speedSamples = new double[20];
    /**
     * Number of valid entries in speedSamples, capped at the array length of 20.
     */
    private int speedCount;
    /**
     * Index the next sample overwrites; it wraps back to 0 after 19.
     */
    private int speedCursor;

    // interaction timing
    private final Map<Long, Long> digStart = new ConcurrentHashMap<>();
    /**
     * Tick of the most recent countBreak call; a different tick restarts breaksInTick.
     */
    private long breakTick;
    private int breaksInTick;
    private long lastAttack;
    private UUID lastTarget;

    private int insideBlockTicks;
    /** Suspended suites for this player, as a {@link CheckType} bitmask. */
    private volatile int suiteSuspended;

    public Tracked(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public void name(String value) { this.name = value; }
    public long joinedAt() { return joinedAt; }

    public Exemptions exemptions() { return exemptions; }
    public ScoreBoard score() { return score; }
    public PositionTrail trail() { return trail; }

    public PacketWindow packets() { return packets; }
    public ClickWindow clicks() { return clicks; }
    public RotationWindow rotations() { return rotations; }

    public Environment environment() { return environment; }
    /**
     * A null argument leaves the previous value in place, so callers cannot clear the environment
     * through this setter.
     */
    public void environment(Environment value) { if (value != null) this.environment = value; }

    public MoveSample lastMove() { return lastMove; }
    public void lastMove(MoveSample value) { this.lastMove = value; }

    public int ping() { return ping; }
    public void ping(int value) { this.ping = Math.max(0, value); }

    public boolean exemptByPermission() { return exemptByPermission; }
    public void exemptByPermission(boolean value) { this.exemptByPermission = value; }

    /**
     * Each CheckType owns the bit at its ordinal: for ordinal 2, the mask must contain 4 (binary
     * 100) for this to return true.
     */
    public boolean suiteSuspends(CheckType type) {
        return (suiteSuspended & (1 << type.ordinal())) != 0;
    }
    public void suiteSuspended(int mask) { this.suiteSuspended = mask; }
    public int suiteSuspendedMask() { return suiteSuspended; }
    public double punishedUpTo() { return punishedUpTo; }
    /**
     * Only raises the mark, so setting 15 after 20 leaves 20. resetPunished is the only way to
     * lower it, which lets lower ladder steps fire again.
     */
    public void punishedUpTo(double value) { this.punishedUpTo = Math.max(punishedUpTo, value); }
    public void resetPunished() { this.punishedUpTo = 0; }

    /** Asks for a fresh snapshot before evaluating. Cheap and allowed off the main thread. */
    public void requestSnapshot() { needsSnapshot.set(true); }

    /** Returns true exactly once after a request. */
    public boolean claimSnapshot() { return needsSnapshot.compareAndSet(true, false); }

    /**
     * An absent buffer starts at 1.0, and each later call adds 1. The new value is returned, so
     * three calls give 3.0.
     */
    public double raiseBuffer(String checkId) { return buffers.merge(checkId, 1.0, Double::sum); }

    public double lowerBuffer(String checkId, double amount) {
        // The sign of amount is ignored. An existing buffer is reduced by the magnitude and
        // floored at 0, so 2.5 lowered by 4 gives 0.
        return buffers.merge(checkId, -Math.abs(amount),
                (old, delta) -> Math.max(0.0, old + delta));
    }

    public double buffer(String checkId) {
        Double value = buffers.get(checkId);
        return value == null ? 0 : value;
    }

    public void resetBuffer(String checkId) { buffers.remove(checkId); }

    public void resetBuffers() { buffers.clear(); }

    /** True when this check has not raised an alert for this player recently; records the alert. */
    public boolean claimAlert(String checkId, long now, long cooldownMillis) {
        Long last = lastAlert.get(checkId);
        // Example with a cooldown of 3000 and a last alert at 1000: a call at 3500 returns false
        // and keeps 1000, while a call at 4000 returns true and stores 4000.
        if (last != null && now - last < cooldownMillis) return false;
        lastAlert.put(checkId, now);
        return true;
    }

    // --- movement bookkeeping ---------------------------------------------------------

    public double previousDy() { return previousDy; }
    public void previousDy(double value) { this.previousDy = value; }

    public int airTicks() { return airTicks; }
    public void airTicks(int value) { this.airTicks = Math.max(0, value); }

    public double groundY() { return groundY; }
    public long lastGroundTime() { return lastGroundTime; }
    public double peakY() { return peakY; }
    public void peakY(double value) { this.peakY = value; }

    /**
     * Landing makes y both the ground height and the new jump peak, and restarts the air count.
     */
    public void touchedGround(double y, long time) { groundY = y; peakY = y; lastGroundTime = time; airTicks = 0; }

    public int movesThisClientTick() { return movesThisClientTick; }
    public void movesThisClientTick(int value) { this.movesThisClientTick = value; }

    public void addSpeed(double horizontalSpeed) {
        // Ring buffer: after 25 calls the count stays at 20 and the cursor is at 5, with samples
        // 21 to 25 in slots 0 to 4.
        speedSamples[speedCursor] = horizontalSpeed;
        speedCursor = (speedCursor + 1) % speedSamples.length;
        if (speedCount < speedSamples.length) speedCount++;
    }

    public int speedSamples() { return speedCount; }

    public double averageSpeed() {
        if (speedCount == 0) return 0;
        double sum = 0;
        // Summing slots 0 to speedCount-1 covers exactly the valid samples: before the array is
        // full the cursor equals the count, and once it is full every slot is valid.
        for (int i = 0; i < speedCount; i++) sum += speedSamples[i];
        return sum / speedCount;
    }

    /**
     * Old values stay in the array but are ignored, because the count is 0 and writing restarts at
     * slot 0.
     */
    public void clearSpeed() { speedCount = 0; speedCursor = 0; }

    // --- interaction timing -------------------------------------------------------------

    public Map<Long, Long> digStart() { return digStart; }

    /** Records a break and returns how many breaks happened this tick, including this one. */
    public int countBreak(long tick) {
        // Example: three breaks at tick 100 return 1, 2 and 3; the next break at tick 101 returns
        // 1.
        if (tick != breakTick) { breakTick = tick; breaksInTick = 0; }
        return ++breaksInTick;
    }

    public long lastAttack() { return lastAttack; }
    public void lastAttack(long value) { this.lastAttack = value; }
    public UUID lastTarget() { return lastTarget; }
    public void lastTarget(UUID value) { this.lastTarget = value; }

    public int insideBlockTicks() { return insideBlockTicks; }
    public void insideBlockTicks(int value) { this.insideBlockTicks = Math.max(0, value); }

    /** Drops everything tied to a position. */
    public void forgetPosition() {
        // Resets the samples that compare one position with the next. Ground height, peak, last
        // ground time, buffers, score and exemptions are kept.
        trail.clear();
        clearSpeed();
        previousDy = 0;
        airTicks = 0;
        insideBlockTicks = 0;
        lastMove = null;
        digStart.clear();
        rotations.clear();
    }
}
