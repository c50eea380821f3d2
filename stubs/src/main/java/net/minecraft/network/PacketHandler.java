// Stand-in of the Minecraft server's packet classes (stubs/): written from the plugin's calls, not the game's code.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerMoveEvent;

/** packet_handler: applies what reaches it as the server would (moves, swings). */
public class PacketHandler extends ChannelInboundHandlerAdapter {
    private final Player player;

    public PacketHandler(Player player) { this.player = player; }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) {
        if (packet instanceof ServerboundMovePlayerPacket move) {
            Location from = player.getLocation();
            Location to = new Location(from.getWorld(), move.getX(from.getX()), move.getY(from.getY()), move.getZ(from.getZ()),
                    move.getYRot(from.getYaw()), move.getXRot(from.getPitch()));
            if (Double.isNaN(to.getX()) || Double.isNaN(to.getY()) || Double.isNaN(to.getZ())) {
                return;
            }
            // The ground state of the packet is applied before the event, as listeners read it there.
            double fell = from.getY() - to.getY();
            player.setOnGround(move.isOnGround());
            player.setFallDistance(move.isOnGround() ? 0 : Math.max(0, player.getFallDistance() + (float) Math.max(0, fell)));
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            player.moveTo(event.getTo());
        } else if (packet instanceof ServerboundSwingPacket) {
            Bukkit.getPluginManager().callEvent(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
        }
    }
}
