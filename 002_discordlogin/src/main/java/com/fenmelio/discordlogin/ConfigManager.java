/*
 * Reads config.yml into static fields that the bot, IP-ban and login-timeout code read directly.
 * Until load runs, the token is null and the numbers are zero.
 */
package com.fenmelio.discordlogin;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    public static String botToken;
    public static long guildId;
    public static int ipBanDurationSeconds;
    public static int loginTimeoutSeconds;

    public static void load(DiscordLoginPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        // Each getter falls back to the given default when the key is absent, e.g. 300 for the ban
        // length.
        botToken              = config.getString("bot-token", "YOUR_BOT_TOKEN_HERE");
        guildId               = config.getLong("guild-id", 0L);
        ipBanDurationSeconds  = config.getInt("ip-ban-duration-seconds", 300);
        loginTimeoutSeconds   = config.getInt("login-timeout-seconds", 60);
    }
}
