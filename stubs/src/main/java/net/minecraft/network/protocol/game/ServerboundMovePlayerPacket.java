// Stand-in of the Minecraft server's packet classes (stubs/): written from the plugin's calls, not the game's code.
package net.minecraft.network.protocol.game;

/** A movement packet; each getter gives its argument back when the packet lacks that field. */
public abstract class ServerboundMovePlayerPacket {
    protected final double x, y, z;
    protected final float yRot, xRot;
    protected final boolean onGround, hasPos, hasRot;

    /**
     * Unlike the game's class, this one implements no Packet interface and has no read or write
     * code, so it cannot be encoded or decoded.
     */
    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot,
                                          boolean onGround, boolean hasPos, boolean hasRot) {
        this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot;
        this.onGround = onGround; this.hasPos = hasPos; this.hasRot = hasRot;
    }

    public double getX(double current) { return hasPos ? x : current; }
    public double getY(double current) { return hasPos ? y : current; }
    public double getZ(double current) { return hasPos ? z : current; }
    public float getYRot(float current) { return hasRot ? yRot : current; }
    public float getXRot(float current) { return hasRot ? xRot : current; }
    public boolean isOnGround() { return onGround; }
    public boolean hasPosition() { return hasPos; }
    public boolean hasRotation() { return hasRot; }

    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(double x, double y, double z, boolean onGround) { super(x, y, z, 0, 0, onGround, true, false); }
    }

    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yRot, float xRot, boolean onGround) { super(0, 0, 0, yRot, xRot, onGround, false, true); }
    }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround) {
            super(x, y, z, yRot, xRot, onGround, true, true);
        }
    }

    public static class StatusOnly extends ServerboundMovePlayerPacket {
        public StatusOnly(boolean onGround) { super(0, 0, 0, 0, 0, onGround, false, false); }
    }
}
