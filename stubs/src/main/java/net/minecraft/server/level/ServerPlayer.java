// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.entity.Player;

/** The server side of a player, as getHandle() gives it: its connection. */
public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(Player player) { this.connection = new ServerGamePacketListenerImpl(player); }
}
