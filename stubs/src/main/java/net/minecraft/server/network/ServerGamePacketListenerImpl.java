// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

import org.bukkit.entity.Player;

public class ServerGamePacketListenerImpl {
    public final Connection connection;

    public ServerGamePacketListenerImpl(Player player) { this.connection = new Connection(player); }
}
