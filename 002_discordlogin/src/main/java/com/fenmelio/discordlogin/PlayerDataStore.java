/*
 * Stores Minecraft-to-Discord links keyed by UUID string and mirrors them to data.yml under the
 * linked section. It also holds in-memory six-character link codes. load fills the map at enable,
 * and link writes each new pairing to disk at once. The reverse lookup scans every entry, and
 * generateLinkCode keeps one pending code per UUID.
 */
package com.fenmelio.discordlogin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerDataStore {

    private static File dataFile;
    private static YamlConfiguration dataConfig;

    // UUID -> Discord ID (persisted to disk)
    private static final Map<String, String> linkedAccounts = new ConcurrentHashMap<>();

    // Temporary link codes: code -> UUID (only lives in memory)
    public static final Map<String, String> pendingLinks = new ConcurrentHashMap<>();

    public static void load(DiscordLoginPlugin plugin) {
        // The file sits in the plugin's data folder next to config.yml, which saveDefaultConfig
        // has already created.
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create data.yml: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        // A fresh, empty file has no linked section, so nothing is loaded.
        if (dataConfig.getConfigurationSection("linked") != null) {
            for (String key : dataConfig.getConfigurationSection("linked").getKeys(false)) {
                linkedAccounts.put(key, dataConfig.getString("linked." + key));
            }
        }
    }

    public static void save() {
        // Every entry in the map is written into the YAML tree before the file is saved.
        linkedAccounts.forEach((uuid, discordId) -> dataConfig.set("linked." + uuid, discordId));
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            DiscordLoginPlugin.getInstance().getLogger().severe("Could not save data.yml: " + e.getMessage());
        }
    }

    public static boolean isLinked(UUID uuid) {
        return linkedAccounts.containsKey(uuid.toString());
    }

    public static String getDiscordId(UUID uuid) {
        return linkedAccounts.get(uuid.toString());
    }

    public static String getUuidForDiscord(String discordId) {
        // This is a linear scan that returns the first matching UUID string the iteration meets,
        // or null when none matches.
        return linkedAccounts.entrySet().stream()
                .filter(e -> e.getValue().equals(discordId))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    public static void link(UUID uuid, String discordId) {
        linkedAccounts.put(uuid.toString(), discordId);
        save();
    }

    public static String generateLinkCode(UUID uuid) {
        // Remove any old code for this player
        pendingLinks.values().removeIf(v -> v.equals(uuid.toString()));
        // Takes the first six hex digits of a random UUID and uppercases them, e.g. 3f9a1c becomes
        // 3F9A1C. Putting an equal code that is already pending replaces its UUID.
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase();
        pendingLinks.put(code, uuid.toString());
        return code;
    }
}
