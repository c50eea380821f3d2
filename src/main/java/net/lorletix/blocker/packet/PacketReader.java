package net.lorletix.blocker.packet;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the interesting fields off an inbound packet object by reflection,
 * one class at a time. Every accessor is resolved lazily, cached per runtime
 * class, and treated as optional. If an access throws, the whole class is
 * marked unreadable and its packets yield {@link Movement#UNREADABLE} or an
 * empty action from then on.
 */
public final class PacketReader {

    /** Accessors for whatever a particular packet class exposes. Null entries
     *  mean "the packet does not carry that field". */
    private record Accessors(Method x, Method y, Method z, Method yaw, Method pitch, Method onGround,
                             Method hasPos, Method hasRot, Method action) {
        /**
         * NONE is cached for classes with neither position getters nor getAction(), and for
         * classes whose access once threw. Such classes are not resolved again until clear().
         */
        static final Accessors NONE = new Accessors(null, null, null, null, null, null, null, null, null);
    }

    private final Map<Class<?>, Accessors> cache = new ConcurrentHashMap<>();

    /** What we read from a movement packet, falling back to the previous-packet
     *  values for any field the packet did not carry. {@code read} is false when
     *  the packet could not be read at all. */
    public record Movement(double x, double y, double z, float yaw, float pitch,
                           boolean onGround, boolean hasPosition, boolean hasRotation, boolean read) {
        static final Movement UNREADABLE = new Movement(0, 0, 0, 0f, 0f, false, false, false, false);
    }

    /**
     * Pull the fields we care about from a movement packet, with fallbacks to
     * {@code last*} for any value the packet does not carry. Never throws.
     */
    public Movement movement(Object packet, double lastX, double lastY, double lastZ, float lastYaw, float lastPitch) {
        if (packet == null) {
            return Movement.UNREADABLE;
        }
        Accessors a = accessorsOf(packet.getClass());
        // A class counts as a movement packet only by having getX(double). The other position and
        // rotation getters are then invoked without null checks, so if one is absent the call
        // throws and the class is marked unreadable.
        if (a.x == null) {
            return Movement.UNREADABLE;
        }
        try {
            // If the hasPosition or hasRotation accessor is absent, the packet is taken to carry
            // that field.
            boolean hasPos = a.hasPos == null || Boolean.TRUE.equals(a.hasPos.invoke(packet));
            boolean hasRot = a.hasRot == null || Boolean.TRUE.equals(a.hasRot.invoke(packet));
            // Each getter receives the fallback value and returns it when the packet lacks the
            // field. The cast unboxes the result of invoke.
            double x = (double) a.x.invoke(packet, lastX);
            double y = (double) a.y.invoke(packet, lastY);
            double z = (double) a.z.invoke(packet, lastZ);
            float yaw = (float) a.yaw.invoke(packet, lastYaw);
            float pitch = (float) a.pitch.invoke(packet, lastPitch);
            // An absent isOnGround accessor reads as not on ground.
            boolean ground = a.onGround != null && Boolean.TRUE.equals(a.onGround.invoke(packet));
            return new Movement(x, y, z, yaw, pitch, ground, hasPos, hasRot, true);
        } catch (Throwable t) {
            // One failure disables the class: every later packet of it is unreadable until
            // clear().
            cache.put(packet.getClass(), Accessors.NONE);
            return Movement.UNREADABLE;
        }
    }

    /**
     * The string form of the packet's {@code getAction()} value, or empty if
     * the packet has none or it is unreadable.
     */
    public String action(Object packet) {
        if (packet == null) {
            return "";
        }
        Accessors a = accessorsOf(packet.getClass());
        if (a.action == null) {
            return "";
        }
        try {
            Object act = a.action.invoke(packet);
            return act == null ? "" : act.toString();
        } catch (Throwable t) {
            cache.put(packet.getClass(), Accessors.NONE);
            return "";
        }
    }

    private Accessors accessorsOf(Class<?> type) {
        return cache.computeIfAbsent(type, PacketReader::find);
    }

    /** One reflective resolve per packet class, cached until {@link #clear()}. */
    private static Accessors find(Class<?> type) {
        try {
            // getMethod finds only public methods, inherited ones included. Movement is tried
            // first, so a class with both getX(double) and getAction() is never read for its
            // action.
            Method rx = method(type, "getX", double.class);
            if (rx != null) {
                return new Accessors(rx,
                        method(type, "getY", double.class),
                        method(type, "getZ", double.class),
                        method(type, "getYRot", float.class),
                        method(type, "getXRot", float.class),
                        method(type, "isOnGround"),
                        method(type, "hasPosition"),
                        method(type, "hasRotation"),
                        null);
            }
            Method action = method(type, "getAction");
            if (action != null) {
                return new Accessors(null, null, null, null, null, null, null, null, action);
            }
        } catch (Throwable ignored) {
            // fall through to NONE
        }
        return Accessors.NONE;
    }

    private static Method method(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (Throwable missing) {
            return null;
        }
    }

    public int cached() {
        return cache.size();
    }

    /** Number of cached packet classes we could read neither position fields
     *  nor an action from. */
    public int unreadable() {
        int n = 0;
        for (Accessors a : cache.values()) {
            // This counts both classes that never matched and classes disabled after a failed
            // access.
            if (a.x == null && a.action == null) {
                n++;
            }
        }
        return n;
    }

    public void clear() {
        cache.clear();
    }
}
