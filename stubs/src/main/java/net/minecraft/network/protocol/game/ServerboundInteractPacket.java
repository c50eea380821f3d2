// Stand-in of the Minecraft server's packet classes (stubs/): written from the plugin's calls, not the game's code.
package net.minecraft.network.protocol.game;

/** An attack or use on an entity, by its id. */
public class ServerboundInteractPacket {
    private final java.util.UUID target;

    public ServerboundInteractPacket(java.util.UUID target) { this.target = target; }

    public java.util.UUID target() { return target; }
}
