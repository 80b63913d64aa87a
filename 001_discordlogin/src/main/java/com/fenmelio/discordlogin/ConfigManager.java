/*
 * Holds the mod's settings as public static fields with built-in defaults and fills them from a
 * YAML file read with SnakeYAML. load first writes a commented default file when none exists, then
 * reads the file back, so a first start parses the same defaults it has just written. Other
 * classes read the fields directly, so load must run before anything uses them. An IOException
 * while creating or reading the file is logged rather than thrown.
 */
package com.fenmelio.discordlogin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class ConfigManager {

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path CONFIG_PATH = Paths.get("config", "DiscordLogin.yml");

    public static String botToken = "";
    /**
     * Stays 0 until load finds a numeric guild-id; DiscordBot.start looks the guild up by this
     * value.
     */
    public static long guildId = 0L;
    /**
     * In seconds; IpBanManager multiplies it by 1000 to get an expiry in milliseconds.
     */
    public static int ipBanDurationSeconds = 300;
    /**
     * Shared by both the link timeout and the approval timeout in LoginManager.
     */
    public static int loginTimeoutSeconds = 60;
    public static String messagePrefix = "&8[&bDiscordLogin&8]&r ";
    // Ban alt accounts (only one MC account per Discord account).
    public static boolean banAltAccounts = false;
    public static String altAccountKickMessage =
            "&cThis Discord account is already linked to another Minecraft account.\n"
            + "&7Alt accounts are not allowed on this server.";

    public static void load() {
        // createDefault logs its failures instead of throwing, so if it fails the open below
        // throws an IOException and the catch handles it.
        if (!Files.exists(CONFIG_PATH)) {
            createDefault();
        }

        try (InputStream is = Files.newInputStream(CONFIG_PATH)) {
            Yaml yaml = new Yaml();
            Map<String, Object> data = yaml.load(is);
            // An empty or comment-only file loads as null; its settings then keep their defaults.
            if (data == null) data = Map.of();

            botToken             = (String)  data.getOrDefault("bot-token", "");
            Object guildRaw      =           data.get("guild-id");
            // Only a Number is accepted, because SnakeYAML may give an Integer or a Long depending
            // on size. A quoted id or a missing key leaves guildId at its previous value, while
            // missing keys elsewhere reset to defaults.
            if (guildRaw instanceof Number n) guildId = n.longValue();
            // A missing key falls back to 300 here and to 60 on the next line, matching the field
            // initialisers.
            ipBanDurationSeconds = (Integer) data.getOrDefault("ip-ban-duration-seconds", 300);
            loginTimeoutSeconds  = (Integer) data.getOrDefault("login-timeout-seconds", 60);
            messagePrefix        = (String)  data.getOrDefault("message-prefix", "&8[&bDiscordLogin&8]&r ");
            // Tolerate the value being written as boolean or string in the yml.
            banAltAccounts       = Boolean.parseBoolean(String.valueOf(data.getOrDefault("ban-alt-accounts", false)));
            // The fallback is the field's current value rather than a literal, so a missing key
            // keeps whatever value was set before.
            altAccountKickMessage = (String) data.getOrDefault("alt-account-kick-message", altAccountKickMessage);

            DiscordLoginMod.LOGGER.info("Config loaded.");
        } catch (IOException e) {
            DiscordLoginMod.LOGGER.error("Failed to load config: " + e.getMessage());
        }
    }

    private static void createDefault() {
        try {
            // Creates the config directory first, because Files.writeString fails when the parent
            // directory is missing.
            Files.createDirectories(CONFIG_PATH.getParent());
            // '\n' inside the quoted string is a real newline for SnakeYAML
            // (escape processing is on by default), so the kick message splits.
            String defaultConfig = """
                    # DiscordLogin Configuration

                    # Your Discord bot token
                    bot-token: "YOUR_BOT_TOKEN_HERE"

                    # Your Discord server (guild) ID
                    guild-id: 0

                    # How long (in seconds) to IP-ban a user when they press No (default: 300 = 5 minutes)
                    ip-ban-duration-seconds: 300

                    # How long (in seconds) a player has to approve the login before being kicked
                    login-timeout-seconds: 60

                    # Chat message prefix (supports & color codes)
                    message-prefix: "&8[&bDiscordLogin&8]&r "

                    # Ban alt accounts: allow only ONE Minecraft account per Discord account.
                    # When true, if a player tries to link a Discord that is already tied to a
                    # different Minecraft account, the link is refused and that player is kicked.
                    ban-alt-accounts: false

                    # Kick message shown to a rejected alt account (supports & color codes, \\n for new lines)
                    alt-account-kick-message: "&cThis Discord account is already linked to another Minecraft account.\\n&7Alt accounts are not allowed on this server."
                    """;
            // With no options, writeString creates or truncates the file and writes it as UTF-8.
            Files.writeString(CONFIG_PATH, defaultConfig);
            DiscordLoginMod.LOGGER.info("Default config created at " + CONFIG_PATH);
        } catch (IOException e) {
            DiscordLoginMod.LOGGER.error("Failed to create default config: " + e.getMessage());
        }
    }
}
