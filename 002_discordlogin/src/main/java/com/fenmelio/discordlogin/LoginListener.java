/*
 * Bukkit listener that passes each join, together with the plugin it was built with, to
 * LoginManager.handleJoin and each quit to LoginManager.handleQuit, holding no state but that
 * plugin reference.
 */
package com.fenmelio.discordlogin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Hands each join and quit to LoginManager. */
public class LoginListener implements Listener {

    private final DiscordLoginPlugin plugin;

    public LoginListener(DiscordLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        LoginManager.handleJoin(event.getPlayer(), plugin);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        LoginManager.handleQuit(event.getPlayer());
    }
}
