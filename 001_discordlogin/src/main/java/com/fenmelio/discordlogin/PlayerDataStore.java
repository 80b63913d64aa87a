/*
 * Keeps, as shared static state, the link from each Minecraft player UUID to a Discord ID, plus
 * short-lived link codes waiting to be claimed. load replaces the in-memory links with what the
 * YAML file holds. link writes through by calling save after every change, so the file is
 * rewritten whole each time. Lookups read only memory, and save never writes pendingLinks, so
 * those codes are lost on restart.
 */
package com.fenmelio.discordlogin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Links are stored with the UUID as a string key, in a "linked:" section of
 * config/DiscordLogin-data.yml. Lookups by Discord ID scan every entry.
 */
public class PlayerDataStore {

    private static final Path DATA_PATH = Paths.get("config", "DiscordLogin-data.yml");

    // UUID -> Discord ID (persisted to disk)
    private static final Map<String, String> linkedAccounts = new ConcurrentHashMap<>();

    // Temporary link codes: code -> UUID (only lives in memory)
    public static final Map<String, String> pendingLinks = new ConcurrentHashMap<>();

    public static void load() {
        // Cleared first, so a missing or unreadable file leaves no links rather than stale ones.
        linkedAccounts.clear();
        if (!Files.exists(DATA_PATH)) return;

        try (InputStream is = Files.newInputStream(DATA_PATH)) {
            Map<String, Object> data = new Yaml().load(is);
            if (data != null && data.get("linked") instanceof Map<?, ?> linked) {
                // String.valueOf keeps IDs as text even where YAML read an unquoted number.
                linked.forEach((uuid, discordId) -> linkedAccounts.put(String.valueOf(uuid), String.valueOf(discordId)));
            }
            DiscordLoginMod.LOGGER.info("Loaded " + linkedAccounts.size() + " linked accounts.");
        } catch (IOException e) {
            DiscordLoginMod.LOGGER.error("Failed to load link data: " + e.getMessage());
        }
    }

    public static void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.createDirectories(DATA_PATH.getParent());
            // The TreeMap copy writes the UUIDs in sorted order, taken from a snapshot of the
            // concurrent map.
            Files.writeString(DATA_PATH, new Yaml(options).dump(Map.of("linked", new TreeMap<>(linkedAccounts))));
        } catch (IOException e) {
            // On failure the link stays in memory only, until a later save succeeds.
            DiscordLoginMod.LOGGER.error("Failed to save link data: " + e.getMessage());
        }
    }

    public static boolean isLinked(UUID uuid) {
        return linkedAccounts.containsKey(uuid.toString());
    }

    public static String getDiscordId(UUID uuid) {
        return linkedAccounts.get(uuid.toString());
    }

    /**
     * A linear scan that returns null when no link matches, and an arbitrary one if several UUIDs
     * share the ID.
     */
    public static String getUuidForDiscord(String discordId) {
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
        // Six hex characters from a random UUID, upper-cased.
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase();
        // For example, a random UUID starting 0b7e41d2 gives 0B7E41. There are 16^6 possible
        // codes, and a clash replaces the other player's entry.
        pendingLinks.put(code, uuid.toString());
        return code;
    }
}
