package net.lorletix.blocker.packet;

import java.util.Locale;

/**
 * What an inbound packet is, as far as the checks care. Classified once per packet class from
 * its simple name (the server's own names, nested classes in their "Outer$Inner" form); every
 * class not listed here is {@link #OTHER}.
 */
public enum PacketKind {

    MOVE_POS(true),
    MOVE_ROT(true),
    MOVE_POS_ROT(true),
    MOVE_STATUS(true),
    SWING(false),
    PLAYER_ACTION(false),
    INTERACT(false),
    OTHER(false);

    private final boolean movement;

    PacketKind(boolean movement) {
        this.movement = movement;
    }

    /** One of the four movement packets. */
    public boolean movement() {
        return movement;
    }

    /** The lower-case id, with dashes: MOVE_POS_ROT gives move-pos-rot. */
    public String id() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The kind of a packet class from its simple name, e.g. "ServerboundMovePlayerPacket$Pos". */
    public static PacketKind classify(String simpleName) {
        if (simpleName == null) {
            return OTHER;
        }
        return switch (simpleName) {
            case "ServerboundMovePlayerPacket$Pos" -> MOVE_POS;
            case "ServerboundMovePlayerPacket$Rot" -> MOVE_ROT;
            case "ServerboundMovePlayerPacket$PosRot" -> MOVE_POS_ROT;
            case "ServerboundMovePlayerPacket$StatusOnly" -> MOVE_STATUS;
            case "ServerboundSwingPacket" -> SWING;
            case "ServerboundPlayerActionPacket" -> PLAYER_ACTION;
            case "ServerboundInteractPacket" -> INTERACT;
            default -> OTHER;
        };
    }
}
