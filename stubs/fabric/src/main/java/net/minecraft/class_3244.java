// Stand-in for Minecraft's play network handler (intermediary name class_3244) of one connected player.
package net.minecraft;

import java.net.SocketAddress;

import net.minecraft.server.MinecraftServer;

public class class_3244 {

    /** Its player. */
    public final class_3222 field_14140;
    private final SocketAddress address;
    private final MinecraftServer server;

    class_3244(class_3222 player, SocketAddress address, MinecraftServer server) {
        this.field_14140 = player;
        this.address = address;
        this.server = server;
    }

    /** The address the player connected from. */
    public SocketAddress method_48107() {
        return address;
    }

    /** Kicks the player with this reason; the player then leaves as on a quit. */
    public void method_52396(class_2561 reason) {
        MinecraftServer.print(field_14140.name, "kicked", reason.getString());
        server.quit(field_14140);
    }
}
