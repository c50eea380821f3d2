// Stand-in of the Minecraft server's packet classes (stubs/): written from the plugin's calls, not the game's code.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }

    private final Action action;
    private final int x, y, z;

    public ServerboundPlayerActionPacket(Action action, int x, int y, int z) {
        this.action = action; this.x = x; this.y = y; this.z = z;
    }

    public Action getAction() { return action; }
}
