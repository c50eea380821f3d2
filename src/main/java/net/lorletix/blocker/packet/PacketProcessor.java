/*
 * Handles each inbound packet for a tracked player. `inbound` classifies the packet's runtime
 * class once and caches the result. It reads the per-player timing and counts from the player's
 * `PacketWindow` before recording the packet there, then routes by kind. Movement packets are
 * turned into a `MoveSample` by `PacketReader` and pass through both packet checks and movement
 * checks. Swings and player actions update click and digging state before the packet checks run.
 * Every check goes through the engine's `shouldRun` gate and has its result passed to `submit`.
 */
package net.lorletix.blocker.packet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.check.MovementCheck;
import net.lorletix.blocker.check.PacketCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.check.packet.PacketSample;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/**
 * The inbound packet hook. It classifies each packet, feeds the packet-rate
 * window, runs the packet checks and — for movement packets — builds the
 * {@link MoveSample} and runs every enabled {@link MovementCheck} through the
 * shared engine gate.
 */
public final class PacketProcessor {

    private final BlockerCore core;
    private final PacketReader reader = new PacketReader();
    private final Map<Class<?>, PacketKind> kinds = new ConcurrentHashMap<>();

    public PacketProcessor(BlockerCore core) {
        this.core = core;
    }

    public PacketReader reader() {
        return reader;
    }

    public int knownClasses() {
        return kinds.size();
    }

    /**
     * Entry point for one inbound packet from {@code id}'s client. An unknown
     * player is ignored, and an exception thrown by a check is noted and skipped.
     */
    public void inbound(UUID id, Object packet) {
        Tracked data = core.players().of(id);
        if (data == null) {
            return;
        }
        // Classification is cached per runtime class, so `simpleName` and `classify` run once per
        // class; `knownClasses` reports this map's size.
        PacketKind kind = kinds.computeIfAbsent(packet.getClass(), type -> PacketKind.classify(simpleName(type)));
        long now = System.currentTimeMillis();
        PacketKind previous = data.packets().last();
        // The window's `lastTime` is 0 before any packet, so the first packet gets a gap of 0.
        // Otherwise the gap is the difference, e.g. a last packet at 1000 and now 1050 give 50.
        long sinceLast = data.packets().lastTime() == 0L ? 0L : now - data.packets().lastTime();
        // -1 marks a kind never seen before, which keeps it apart from a real 0 ms gap.
        long sinceSame = data.packets().lastTimeOf(kind) == 0L ? -1L
                : now - data.packets().lastTimeOf(kind);
        // This must come after the reads above, because `add` overwrites the last kind, last time
        // and per-kind stamp. It returns this kind's count over both half-second buckets,
        // including this packet.
        int countInWindow = data.packets().add(kind, now);

        switch (kind) {
            case MOVE_POS, MOVE_ROT, MOVE_POS_ROT, MOVE_STATUS -> movement(data, packet, kind, now,
                    previous, sinceLast, sinceSame, countInWindow);
            case SWING -> {
                data.clicks().add(now);
                packetChecks(data, kind, previous, now, sinceLast, sinceSame, countInWindow, "");
            }
            case PLAYER_ACTION -> {
                String detail = digging(data, packet, now);
                packetChecks(data, kind, previous, now, sinceLast, sinceSame, countInWindow, detail);
            }
            default -> packetChecks(data, kind, previous, now, sinceLast, sinceSame, countInWindow, "");
        }
    }

    // -------------------------------------------------------------------
    // movement
    // -------------------------------------------------------------------

    private void movement(Tracked data, Object packet, PacketKind kind, long now,
                          PacketKind previous, long sinceLast, long sinceSame, int countInWindow) {
        // With no earlier move, every base is 0, so the first sample starts from the origin with
        // zero rotation.
        MoveSample last = data.lastMove();
        double baseX = last == null ? 0.0 : last.toX();
        double baseY = last == null ? 0.0 : last.toY();
        double baseZ = last == null ? 0.0 : last.toZ();
        float baseYaw = last == null ? 0f : last.yaw();
        float basePitch = last == null ? 0f : last.pitch();

        PacketReader.Movement read = reader.movement(packet, baseX, baseY, baseZ, baseYaw, basePitch);
        // When the reader fails, every target equals its base and both `has` flags are false, so
        // the sample shows no displacement and no turn.
        MoveSample move = new MoveSample(baseX, baseY, baseZ,
                read.read() ? read.x() : baseX, read.read() ? read.y() : baseY, read.read() ? read.z() : baseZ,
                read.read() ? read.yaw() : baseYaw, read.read() ? read.pitch() : basePitch,
                baseYaw, basePitch,
                read.onGround(), read.read() && read.hasPosition(), read.read() && read.hasRotation(),
                now, last == null ? 0L : now - last.time());

        // Packet checks see every movement packet, even one that is not finite. A non-finite move
        // then returns before touching rotation history, trail, ground state or `lastMove`.
        packetChecksForMove(data, kind, previous, now, sinceLast, sinceSame, countInWindow, move);
        if (!move.finite()) {
            return;
        }

        Environment env = data.environment();
        // Deltas are recorded only with a real previous sample, since a base of 0 would produce a
        // turn the player never made.
        if (move.hasRotation() && last != null) {
            data.rotations().add(move.yawDelta(), move.pitchDelta());
        }
        if (move.hasPosition()) {
            data.trail().add(move.toX(), move.toY(), move.toZ(), now);
        }
        // Movement checks need a previous sample to compare against, and permission-exempt players
        // skip them.
        if (last != null && !data.exemptByPermission()) {
            String world = env.world();
            for (MovementCheck check : core.checks().movement()) {
                if (!core.engine().shouldRun(data, check, world, now)) {
                    continue;
                }
                Violation v;
                // A throwing check is logged and skipped without a submit, so the remaining checks
                // still run for this packet.
                try {
                    v = check.inspect(data, move, env);
                } catch (Throwable t) {
                    core.errors().note("check " + check.id(), "exception while inspecting: " + t);
                    continue;
                }
                core.engine().submit(data, check, v);
            }
        }
        if (move.hasPosition()) {
            // The grounded state comes from the environment, not from the packet's `onGround`
            // flag.
            if (env.onGround()) {
                data.touchedGround(move.toY(), now);
            } else {
                // Air ticks grow by one per positioned airborne packet, and `peakY` keeps the
                // highest Y reached while airborne.
                data.airTicks(data.airTicks() + 1);
                if (move.toY() > data.peakY()) {
                    data.peakY(move.toY());
                }
            }
            if (move.steady()) {
                data.previousDy(move.verticalPerTick());
            }
        }
        // This is stored only after the checks run, so `data.lastMove()` still returns the
        // previous sample during inspection.
        data.lastMove(move);
        data.requestSnapshot();
    }

    // -------------------------------------------------------------------
    // player actions that matter for mining
    // -------------------------------------------------------------------

    /**
     * Track the digging state machine. On {@code START_DESTROY_BLOCK} we note the
     * time; on {@code STOP_DESTROY_BLOCK} we compute the break duration and store
     * it under {@link #DIG_DURATION_KEY}. The returned detail string is passed to
     * the packet checks.
     */
    private String digging(Tracked data, Object packet, long now) {
        String action = reader.action(packet);
        // An empty action means the packet has no readable `getAction`, and the detail stays
        // empty.
        if (action.isEmpty()) {
            return "";
        }
        return switch (action) {
            case "START_DESTROY_BLOCK" -> {
                data.digStart().put(DIG_START_KEY, now);
                yield "start";
            }
            case "ABORT_DESTROY_BLOCK" -> {
                data.digStart().remove(DIG_START_KEY);
                yield "abort";
            }
            case "STOP_DESTROY_BLOCK" -> {
                // `remove` both fetches and clears the start, so a second STOP without a new START
                // yields `stop-without-start`.
                Long started = data.digStart().remove(DIG_START_KEY);
                if (started == null) {
                    yield "stop-without-start";
                }
                // For example, a START at 1000 and a STOP at 1350 store 350 under
                // `DIG_DURATION_KEY`.
                long duration = now - started;
                data.digStart().put(DIG_DURATION_KEY, duration);
                yield "stop";
            }
            default -> "";
        };
    }

    /**
     * Both keys live in the same `digStart` map. Their distinct values 0 and -1 keep the start
     * stamp and the last duration in separate entries.
     */
    public static final long DIG_START_KEY = 0L;
    public static final long DIG_DURATION_KEY = -1L;

    // -------------------------------------------------------------------
    // packet check dispatch
    // -------------------------------------------------------------------

    private void packetChecks(Tracked data, PacketKind kind, PacketKind previous, long now,
                              long sinceLast, long sinceSame, int countInWindow, String detail) {
        // Non-movement samples carry zero coordinates, no position or rotation, and finite set to
        // true. The liveness flag is the negation of the environment's dead state.
        PacketSample sample = new PacketSample(kind, previous, now, sinceLast, sinceSame,
                countInWindow, data.packets().movementCount(now), data.packets().total(now),
                0, 0, 0, 0f, 0f, false, false, true, !data.environment().dead(), detail);
        run(data, sample);
    }

    private void packetChecksForMove(Tracked data, PacketKind kind, PacketKind previous, long now,
                                     long sinceLast, long sinceSame, int countInWindow, MoveSample move) {
        PacketSample sample = new PacketSample(kind, previous, now, sinceLast, sinceSame,
                countInWindow, data.packets().movementCount(now), data.packets().total(now),
                move.toX(), move.toY(), move.toZ(), move.yaw(), move.pitch(),
                move.hasPosition(), move.hasRotation(), move.finite(),
                !data.environment().dead(), "");
        run(data, sample);
    }

    private void run(Tracked data, PacketSample sample) {
        // Exempt players skip the checks only. Their packet window and click history were already
        // updated in `inbound`.
        if (data.exemptByPermission()) {
            return;
        }
        Environment env = data.environment();
        String world = env.world();
        for (PacketCheck check : core.checks().packet()) {
            if (!core.engine().shouldRun(data, check, world, sample.time())) {
                continue;
            }
            Violation v;
            try {
                v = check.inspect(data, sample);
            } catch (Throwable t) {
                core.errors().note("check " + check.id(), "exception while inspecting: " + t);
                continue;
            }
            core.engine().submit(data, check, v);
        }
    }

    static String simpleName(Class<?> c) {
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        // Strips the package by cutting at the last dot, e.g. `a.b.Outer$Inner` becomes
        // `Outer$Inner`. A class with no dot keeps its full name.
        return dot < 0 ? name : name.substring(dot + 1);
    }
}
