/*
 * Bukkit entry point. On enable it stores the instance, writes the default config if absent, loads
 * settings and links, starts the bot and registers the join listener. Config must load first
 * because the bot reads the token from it.
 */
package com.fenmelio.discordlogin;

import org.bukkit.plugin.java.JavaPlugin;

public class DiscordLoginPlugin extends JavaPlugin {

    private static DiscordLoginPlugin instance;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        ConfigManager.load(this);
        PlayerDataStore.load(this);
        DiscordBot.start(this);
        getServer().getPluginManager().registerEvents(new LoginListener(this), this);
        getLogger().info("DiscordLogin enabled.");
    }

    @Override
    public void onDisable() {
        DiscordBot.shutdown();
        getLogger().info("DiscordLogin disabled.");
    }

    public static DiscordLoginPlugin getInstance() { return instance; }
}
