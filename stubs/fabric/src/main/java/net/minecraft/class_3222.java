// Stand-in for Minecraft's server-side player (intermediary name class_3222). Its chat goes to the console.
package net.minecraft;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 {

    public final String name;
    final UUID uuid;
    public boolean removed;
    /** Its network handler. */
    public final class_3244 field_13987;

    public class_3222(String name, SocketAddress address, MinecraftServer server) {
        this.name = name;
        // An offline-mode server derives the UUID from the name alone, so a rejoin keeps it.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.field_13987 = new class_3244(this, address, server);
    }

    public UUID method_5667() {
        return uuid;
    }

    /** True once the player has left. */
    public boolean method_31481() {
        return removed;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** A chat message to this player. */
    public void method_7353(class_2561 text, boolean overlay) {
        MinecraftServer.print(name, "chat", text.getString());
    }
}
