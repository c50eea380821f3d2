// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import org.bukkit.entity.Player;

/** The player's channel: an EmbeddedChannel whose pipeline ends in packet_handler. */
public class Connection {
    public final Channel channel;

    public Connection(Player player) {
        EmbeddedChannel embedded = new EmbeddedChannel();
        embedded.pipeline().addLast("packet_handler", new PacketHandler(player));
        this.channel = embedded;
    }
}
