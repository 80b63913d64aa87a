// Stand-in for Bukkit's Player: a player on the stand-in server. What it is sent goes to the console.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Server;

public class Player {

    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Server server;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(String name, InetSocketAddress address, Server server) {
        this.name = name;
        // An offline-mode server derives the UUID from the name alone, so a rejoin keeps it.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
        this.server = server;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    /** Kicks the player with this reason; the player then leaves as on a quit. */
    public void kick(Component reason) {
        Server.print(name, "kicked", ((TextComponent) reason).content());
        server.quit(this);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
        Server.print(name, "game mode", gameMode.name());
    }

    public void setInvulnerable(boolean invulnerable) {
        Server.print(name, "invulnerable", String.valueOf(invulnerable));
    }

    public void sendMessage(String message) {
        Server.print(name, "chat", message);
    }

    public void sendActionBar(Component message) {
        Server.print(name, "action bar", ((TextComponent) message).content());
    }
}
