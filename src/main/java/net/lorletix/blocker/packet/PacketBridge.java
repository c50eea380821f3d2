package net.lorletix.blocker.packet;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.blocker.BlockerCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hooks each player's Netty channel, as a Paper server exposes it
 * ({@code getHandle().connection.connection.channel}), with an inbound handler placed before
 * the server's {@code packet_handler}: every inbound message goes to the {@link PacketProcessor}
 * and then on, untouched. Nothing is compiled against the server's classes: the path is walked
 * by reflection.
 */
public final class PacketBridge {

    /** The server's own handler; ours goes right before it. */
    private static final String SERVER_HANDLER = "packet_handler";
    private static final String HANDLER = "shadowblocker_packets";
    private static final String LISTENER_CLASS = "net.minecraft.server.network.ServerGamePacketListenerImpl";
    private static final String CONNECTION_CLASS = "net.minecraft.network.Connection";

    private final BlockerCore core;
    private final PacketProcessor processor;
    private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();
    /** Whether the server exposes the path; probed once, null until then. */
    private volatile Boolean exposed;

    public PacketBridge(BlockerCore core) {
        this.core = core;
        this.processor = new PacketProcessor(core);
    }

    /** engine.packets.enabled and a server that exposes the players' channels. */
    public boolean available() {
        return core.settings().packetsEnabled() && exposed();
    }

    public String status() {
        if (!core.settings().packetsEnabled()) {
            return "disabled by config (engine.packets.enabled: false)";
        }
        if (!exposed()) {
            return "unavailable: the server does not expose the players' connections";
        }
        return "active";
    }

    public int attachedCount() {
        return channels.size();
    }

    /** Adds the inbound handler to the player's channel; nothing when the layer is unavailable. */
    public void attach(Player player) {
        if (!available()) {
            return;
        }
        UUID id = player.getUniqueId();
        try {
            Channel channel = channelOf(player);
            ChannelPipeline pipeline = channel.pipeline();
            // A handler left behind (an earlier attach for the same channel) is replaced, so
            // packets are never counted twice.
            if (pipeline.get(HANDLER) != null) {
                pipeline.remove(HANDLER);
            }
            pipeline.addBefore(SERVER_HANDLER, HANDLER, new Inbound(id));
            channels.put(id, channel);
        } catch (Throwable failure) {
            core.errors().report(failure, "packet hook for " + player.getName());
        }
    }

    public void detach(UUID id) {
        Channel channel = channels.remove(id);
        if (channel == null) {
            return;
        }
        try {
            if (channel.pipeline().get(HANDLER) != null) {
                channel.pipeline().remove(HANDLER);
            }
        } catch (Throwable gone) {
            // The channel closed meanwhile: its pipeline is already gone.
        }
    }

    public void detachAll() {
        for (UUID id : channels.keySet()) {
            detach(id);
        }
    }

    /** Hands every inbound message to the processor, then passes it on. */
    private final class Inbound extends ChannelInboundHandlerAdapter {

        private final UUID id;

        Inbound(UUID id) {
            this.id = id;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                processor.inbound(id, msg);
            } catch (Throwable failure) {
                core.errors().note("packets", "inbound packet not processed: " + failure);
            }
            // The packet always reaches the server, whatever the checks did with it.
            ctx.fireChannelRead(msg);
        }
    }

    private boolean exposed() {
        Boolean known = exposed;
        if (known == null) {
            known = probe();
            exposed = known;
        }
        return known;
    }

    /**
     * Decided without a player online: the server's listener and connection classes load, the
     * listener carries a Connection in {@code connection} and the connection a Netty Channel in
     * {@code channel}.
     */
    private static boolean probe() {
        try {
            ClassLoader loader = Bukkit.getServer().getClass().getClassLoader();
            Class<?> listener = Class.forName(LISTENER_CLASS, false, loader);
            Class<?> connection = Class.forName(CONNECTION_CLASS, false, loader);
            return connection.isAssignableFrom(field(listener, "connection").getType())
                    && Channel.class.isAssignableFrom(field(connection, "channel").getType());
        } catch (Throwable missing) {
            return false;
        }
    }

    /** player.getHandle().connection.connection.channel */
    private static Channel channelOf(Player player) throws ReflectiveOperationException {
        Method getHandle = player.getClass().getMethod("getHandle");
        getHandle.setAccessible(true);
        Object handle = getHandle.invoke(player);
        Object listener = read(handle, "connection");
        Object connection = read(listener, "connection");
        return (Channel) read(connection, "channel");
    }

    private static Object read(Object owner, String name) throws ReflectiveOperationException {
        Field field = field(owner.getClass(), name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A declared field of the class or of one of its superclasses. */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException next) {
                // keep walking up
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
