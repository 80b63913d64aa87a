/*
 * Keeps temporary IP bans in memory only, as entries mapping an IP to an expiry time in
 * milliseconds, so bans do not survive a restart. ban overwrites any earlier expiry, and isBanned
 * removes an expired entry when it is checked.
 */
package com.fenmelio.discordlogin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IpBanManager {

    private static final Map<String, Long> bannedIps = new ConcurrentHashMap<>();

    public static void ban(String ip) {
        // 1000L forces long arithmetic. For example, 300 seconds gives now plus 300000 ms.
        long expiry = System.currentTimeMillis() + (ConfigManager.ipBanDurationSeconds * 1000L);
        bannedIps.put(ip, expiry);
        DiscordLoginMod.LOGGER.info("Temp IP ban applied to " + ip + " for " + ConfigManager.ipBanDurationSeconds + "s");
    }

    public static boolean isBanned(String ip) {
        Long expiry = bannedIps.get(ip);
        if (expiry == null) return false;
        if (System.currentTimeMillis() > expiry) {
            bannedIps.remove(ip);
            return false;
        }
        return true;
    }

    public static long getRemainingSeconds(String ip) {
        Long expiry = bannedIps.get(ip);
        if (expiry == null) return 0;
        // Integer division rounds down, so 2900 ms left reports 2 seconds.
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }
}
