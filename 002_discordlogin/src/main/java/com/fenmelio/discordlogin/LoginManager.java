/*
 * Runs the server-side login flow for each join. A player who is not banned is frozen in spectator
 * mode. Unlinked players are asked to /link, and linked players get an approval DM. A delayed task
 * kicks them if their state has not moved on when the timeout ends. approveLogin and denyLogin,
 * called from Discord threads, hop onto the server thread to restore or kick the player.
 * Per-player state lives in maps keyed by UUID, and cleanup clears them.
 */
package com.fenmelio.discordlogin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class LoginManager {

    /**
     * The timeout tasks kick only while a player is in one of the two AWAITING values; any other
     * value, or no entry, lets them pass.
     */
    public enum LoginState {
        AWAITING_LINK,
        AWAITING_APPROVAL,
        APPROVED,
        DENIED
    }

    private static final Map<UUID, LoginState> loginStates    = new ConcurrentHashMap<>();
    private static final Map<UUID, GameMode>   savedGameModes = new ConcurrentHashMap<>();
    public  static final Map<String, UUID>     messageToPlayer = new ConcurrentHashMap<>();

    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Freezes the player and starts the login flow. */
    public static void handleJoin(Player player, DiscordLoginPlugin plugin) {
        UUID uuid = player.getUniqueId();
        // The host address, without port, is the ban key, in the same form denyLogin bans.
        String ip = player.getAddress().getAddress().getHostAddress();

        // Check IP ban
        if (IpBanManager.isBanned(ip)) {
            // A banned IP is kicked before anything is saved or frozen, so no state is left for
            // this UUID.
            long secs = IpBanManager.getRemainingSeconds(ip);
            player.kick(Component.text("You are temporarily IP-banned for " + secs + " more seconds.", NamedTextColor.RED));
            return;
        }

        // Freeze: spectator + invulnerable, save previous gamemode
        savedGameModes.put(uuid, player.getGameMode());
        // The previous mode is saved first so approval or cleanup can restore it; spectator plus
        // invulnerability keeps the waiting player from taking damage.
        player.setGameMode(GameMode.SPECTATOR);
        player.setInvulnerable(true);

        // Not linked at all — prompt /link
        if (!PlayerDataStore.isLinked(uuid)) {
            loginStates.put(uuid, LoginState.AWAITING_LINK);
            // A new code replaces any earlier one for this UUID, so only the latest code shown
            // works.
            String code = PlayerDataStore.generateLinkCode(uuid);

            sendMsg(player, "§eYou must link your Discord account to play.");
            sendMsg(player, "§7Run in Discord: §f/link " + code);
            startActionBarLoop(player, plugin, "§eRun /link §f" + code + " §ein Discord to play");

            // Kick if they don't link in time
            new BukkitRunnable() {
                public void run() {
                    // The delay is in ticks at 20 per second, so the default 60 s is 1200 ticks.
                    // /link does not change this state, so a player still online at the deadline
                    // is kicked even after linking, matching the rejoin instruction in the /link
                    // reply.
                    if (player.isOnline() && loginStates.get(uuid) == LoginState.AWAITING_LINK) {
                        player.kick(Component.text("You did not link your Discord account in time.", NamedTextColor.RED));
                        cleanup(uuid);
                    }
                }
            }.runTaskLater(plugin, ConfigManager.loginTimeoutSeconds * 20L);
            return;
        }

        // Linked — send login approval DM
        loginStates.put(uuid, LoginState.AWAITING_APPROVAL);

        // LocalDateTime.now uses the server's default time zone.
        String date      = LocalDateTime.now().format(DATE_FMT);
        String discordId = PlayerDataStore.getDiscordId(uuid);

        sendMsg(player, "§eA login request has been sent to your Discord DMs.");
        sendMsg(player, "§7Press §aYes §7to approve within §e" + ConfigManager.loginTimeoutSeconds + "§7 seconds.");
        startActionBarLoop(player, plugin, "§eCheck your Discord DMs to approve login!");

        // The send is async; if the bot is not running or the DM fails, nothing changes here and
        // the timeout below decides.
        DiscordBot.sendLoginRequest(discordId, player.getName(), ip, date, uuid);

        // Kick if not approved in time
        new BukkitRunnable() {
            public void run() {
                // approveLogin's APPROVED makes this skip the kick; after a deny, cleanup has
                // already removed the entry.
                if (player.isOnline() && loginStates.get(uuid) == LoginState.AWAITING_APPROVAL) {
                    player.kick(Component.text("Login approval timed out. Please try again.", NamedTextColor.RED));
                    cleanup(uuid);
                }
            }
        }.runTaskLater(plugin, ConfigManager.loginTimeoutSeconds * 20L);
    }

    /** Called when the account owner presses Yes in Discord. Unfreezes the player. */
    public static void approveLogin(UUID uuid) {
        // Scheduled with runTask because this is called from a JDA thread, and Bukkit player calls
        // belong on the server thread.
        new BukkitRunnable() {
            public void run() {
                // APPROVED is stored even if the player already left; it stays until a later
                // cleanup or the next join overwrites it.
                loginStates.put(uuid, LoginState.APPROVED);
                Player player = DiscordLoginPlugin.getInstance().getServer().getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    // SURVIVAL is the fallback when no mode was saved, e.g. after cleanup already
                    // ran.
                    GameMode previous = savedGameModes.getOrDefault(uuid, GameMode.SURVIVAL);
                    player.setGameMode(previous);
                    player.setInvulnerable(false);
                    sendMsg(player, "§aLogin approved! Welcome, " + player.getName() + "!");
                }
                savedGameModes.remove(uuid);
            }
        }.runTask(DiscordLoginPlugin.getInstance());
    }

    /** Called when the account owner presses No in Discord. Kicks + IP-bans. */
    public static void denyLogin(UUID uuid) {
        new BukkitRunnable() {
            public void run() {
                loginStates.put(uuid, LoginState.DENIED);
                Player player = DiscordLoginPlugin.getInstance().getServer().getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    // The ban hits the address of whoever is online under this UUID at the moment
                    // of denial.
                    String ip = player.getAddress().getAddress().getHostAddress();
                    IpBanManager.ban(ip);
                    player.kick(Component.text(
                        "Login denied by account owner.\nYour IP is banned for " + ConfigManager.ipBanDurationSeconds + " seconds.",
                        NamedTextColor.RED
                    ));
                }
                cleanup(uuid);
            }
        }.runTask(DiscordLoginPlugin.getInstance());
    }

    public static void handleQuit(Player player) {
        cleanup(player.getUniqueId());
    }

    public static LoginState getState(UUID uuid) {
        // A missing entry reads as APPROVED, which is also what ends the action bar loop once
        // cleanup removes the state.
        return loginStates.getOrDefault(uuid, LoginState.APPROVED);
    }

    public static void registerMessageId(String messageId, UUID uuid) {
        messageToPlayer.put(messageId, uuid);
    }

    public static UUID getPlayerForMessage(String messageId) {
        return messageToPlayer.get(messageId);
    }

    /**
     * Called on quit, after a timeout kick and after a deny; for a UUID with no entries it changes
     * nothing, so repeated calls are harmless.
     */
    private static void cleanup(UUID uuid) {
        loginStates.remove(uuid);
        // A player still frozen gets the saved mode back, so it is not kept as the next join's.
        GameMode previous = savedGameModes.remove(uuid);
        Player player = DiscordLoginPlugin.getInstance().getServer().getPlayer(uuid);
        if (previous != null && player != null) {
            player.setGameMode(previous);
            player.setInvulnerable(false);
        }
    }

    private static void sendMsg(Player player, String msg) {
        player.sendMessage(msg);
    }

    private static void startActionBarLoop(Player player, DiscordLoginPlugin plugin, String message) {
        UUID uuid = player.getUniqueId();
        new BukkitRunnable() {
            public void run() {
                // Repeats every 40 ticks (2 s), starting at once, until the player leaves or the
                // state reads APPROVED or DENIED.
                if (!player.isOnline() ||
                    getState(uuid) == LoginState.APPROVED ||
                    getState(uuid) == LoginState.DENIED) {
                    cancel();
                    return;
                }
                player.sendActionBar(Component.text(message));
            }
        }.runTaskTimer(plugin, 0, 40);
    }
}
