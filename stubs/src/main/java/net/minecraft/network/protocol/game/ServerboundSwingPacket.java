// Stand-in of the Minecraft server's packet classes (stubs/): written from the plugin's calls, not the game's code.
package net.minecraft.network.protocol.game;

public class ServerboundSwingPacket {
}
