// Stand-in for Minecraft's player list (intermediary name class_3324): the players online.
package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_3324 {

    public final Map<UUID, class_3222> players = new ConcurrentHashMap<>();

    /** The online player with this UUID, or null. */
    public class_3222 method_14602(UUID uuid) {
        return players.get(uuid);
    }
}
