/*
 * Keeps temporary IP bans in memory as expiry times in epoch millis. A denied login sets a ban,
 * and joins check it, so all bans are lost on restart.
 */
package com.fenmelio.discordlogin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IpBanManager {

    // ip -> expiry timestamp (epoch millis)
    private static final Map<String, Long> bannedIps = new ConcurrentHashMap<>();

    public static void ban(String ip) {
        long expiry = System.currentTimeMillis() + (ConfigManager.ipBanDurationSeconds * 1000L);
        bannedIps.put(ip, expiry);
    }

    public static boolean isBanned(String ip) {
        Long expiry = bannedIps.get(ip);
        if (expiry == null) return false;
        // Expired entries are dropped lazily on lookup; e.g. a 300 s ban set at t=0 ms is removed
        // by the first check after 300000 ms.
        if (System.currentTimeMillis() > expiry) {
            bannedIps.remove(ip);
            return false;
        }
        return true;
    }

    public static long getRemainingSeconds(String ip) {
        Long expiry = bannedIps.get(ip);
        if (expiry == null) return 0;
        // Integer division truncates, so 1999 ms left reports 1 second.
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }
}
