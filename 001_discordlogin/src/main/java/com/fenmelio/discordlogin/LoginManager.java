/*
 * Gates each joining player behind Discord. An unlinked player is shown a link code; a linked
 * player gets an approval DM. In either case a check scheduled loginTimeoutSeconds later acts only
 * if the player's state is still the waiting one. State lives in static concurrent maps keyed by
 * UUID, because JDA callback threads, the scheduler thread and the server thread all touch it. The
 * decisions coming from DiscordBot are moved onto the server thread with execute before they touch
 * any player. serverRef is captured on join, so those calls do nothing until someone has joined.
 */
package com.fenmelio.discordlogin;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class LoginManager {

    /**
     * getState treats a UUID with no entry as APPROVED.
     */
    public enum LoginState {
        AWAITING_LINK,      // Player not linked yet
        AWAITING_APPROVAL,  // Waiting for Discord approval
        APPROVED,           // Approved, can play
        DENIED              // Denied, kicked
    }

    /**
     * One entry per UUID in pendingLogins. handleDisconnect uses discordMessageId to drop the
     * matching messageToPlayer entry.
     */
    public record PendingLogin(
            UUID uuid,
            String playerName,
            String ip,
            String date,
            long expireAt,
            String discordMessageId,
            String discordChannelId
    ) {}

    // UUID -> state
    private static final Map<UUID, LoginState> loginStates = new ConcurrentHashMap<>();

    // UUID -> pending login data
    public static final Map<UUID, PendingLogin> pendingLogins = new ConcurrentHashMap<>();

    // Discord message ID -> player UUID
    public static final Map<String, UUID> messageToPlayer = new ConcurrentHashMap<>();

    /**
     * One background thread is shared by every delay and timeout task. Because the message tasks
     * sleep on this thread, any task queued behind them starts late by up to that sleep.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Overwritten on every join; approveLogin, denyLogin and kickAlt need it to reach the server
     * thread and look players up.
     */
    private static MinecraftServer serverRef;

    /**
     * Uses the 24-hour clock in the server's local time; the result is shown in the approval DM.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // -------------------------------------------------------------------------
    // Called on player join
    // -------------------------------------------------------------------------

    public static void handleJoin(class_3222 player, MinecraftServer server) {
        serverRef = server;
        UUID uuid = player.method_5667();
        // IpBanManager keys its bans by this string, so banning and checking must both go through
        // extractIp.
        String ip = extractIp(player.field_13987.method_48107());

        // Check IP ban first
        if (IpBanManager.isBanned(ip)) {
            // The ban check runs before any state is recorded, so a banned join leaves no entry in
            // loginStates.
            long secs = IpBanManager.getRemainingSeconds(ip);
            player.field_13987.method_52396(class_2561.method_43470("§cYou are temporarily IP-banned for §e" + secs + "§c more seconds."));
            return;
        }

        if (!PlayerDataStore.isLinked(uuid)) {
            // Not linked - generate a code and message them
            loginStates.put(uuid, LoginState.AWAITING_LINK);
            String code = PlayerDataStore.generateLinkCode(uuid);

            // Tell the player after a short delay so messages appear reliably
            scheduler.execute(() -> {
                // Sleeps on the scheduler thread, then hands the sends to server.execute so that
                // player calls run on the server thread.
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                server.execute(() -> {
                    if (!player.method_31481()) {
                        sendMsg(player, "§eYou must link your Discord account to play.");
                        sendMsg(player, "§7Run the command (in the discord server): §f/discordlink " + code);
                        sendMsg(player, "§7You have §e" + ConfigManager.loginTimeoutSeconds + " seconds§7 or you will be kicked.");
                    }
                });
            });

            // Kick after timeout if still not linked
            scheduler.schedule(() -> {
                server.execute(() -> {
                    // The state check makes this a no-op once anything has replaced or removed
                    // AWAITING_LINK. With the default of 60, a player who stays in AWAITING_LINK
                    // is acted on 60 seconds after joining.
                    if (!player.method_31481() && loginStates.get(uuid) == LoginState.AWAITING_LINK) {
                        player.field_13987.method_52396(class_2561.method_43470("§cYou did not link your Discord account in time."));
                        loginStates.remove(uuid);
                    }
                });
            }, ConfigManager.loginTimeoutSeconds, TimeUnit.SECONDS);

        } else {
            // Already linked - send approval request
            loginStates.put(uuid, LoginState.AWAITING_APPROVAL);
            // The timestamp is taken at join time for the DM.
            String date = LocalDateTime.now().format(DATE_FMT);
            String discordId = PlayerDataStore.getDiscordId(uuid);

            // Tell the player after a short delay so messages appear reliably
            scheduler.execute(() -> {
                try { Thread.sleep(800); } catch (InterruptedException ignored) {}
                server.execute(() -> {
                    if (!player.method_31481()) {
                        sendMsg(player, "§eA login approval request has been sent to your Discord.");
                        sendMsg(player, "§7Please check your DMs and approve within §e" + ConfigManager.loginTimeoutSeconds + "§7 seconds.");
                    }
                });
            });

            // Send DM with buttons via bot
            DiscordBot.sendLoginRequest(discordId, player.method_5477().getString(), ip, date, uuid);

            // Timeout for approval
            scheduler.schedule(() -> {
                server.execute(() -> {
                    // Approval sets APPROVED and denial removes the entry, so this acts only when
                    // no button was pressed in time; it also drops any pendingLogins entry.
                    if (!player.method_31481() && loginStates.get(uuid) == LoginState.AWAITING_APPROVAL) {
                        player.field_13987.method_52396(class_2561.method_43470("§cLogin approval timed out. Please try again."));
                        loginStates.remove(uuid);
                        pendingLogins.remove(uuid);
                    }
                });
            }, ConfigManager.loginTimeoutSeconds, TimeUnit.SECONDS);
        }
    }

    // -------------------------------------------------------------------------
    // Called when player disconnects
    // -------------------------------------------------------------------------

    public static void handleDisconnect(class_3222 player) {
        UUID uuid = player.method_5667();
        // Cleans up whatever the state is; a timeout that fires later for this UUID finds no
        // waiting state and does nothing.
        PendingLogin pending = pendingLogins.remove(uuid);
        if (pending != null) messageToPlayer.remove(pending.discordMessageId());
        loginStates.remove(uuid);
    }

    // -------------------------------------------------------------------------
    // Called from DiscordBot on button interaction
    // -------------------------------------------------------------------------

    public static void approveLogin(UUID uuid) {
        // Returns without doing anything when no player has joined since startup.
        if (serverRef == null) return;
        serverRef.execute(() -> {
            // APPROVED is stored instead of removing the entry, so the pending timeout's state
            // check no longer matches.
            loginStates.put(uuid, LoginState.APPROVED);
            pendingLogins.remove(uuid);
            // A null result skips only the greeting; the state has already been set.
            class_3222 player = serverRef.method_3760().method_14602(uuid);
            if (player != null) {
                sendMsg(player, "§aLogin approved! Welcome, " + player.method_5477().getString() + "!");
            }
        });
    }

    /**
     * Disapprove an alt account (used when ban-alt-accounts is enabled and the
     * Discord account is already tied to a different Minecraft account).
     * The player is kicked with the configured message.
     */
    public static void kickAlt(UUID uuid, String rawMessage) {
        if (serverRef == null) return;
        serverRef.execute(() -> {
            class_3222 player = serverRef.method_3760().method_14602(uuid);
            if (player != null) {
                // & color codes from the config are converted
                player.field_13987.method_52396(class_2561.method_43470(colorize(rawMessage)));
            }
            // State is cleared even when no player is found, so the link timeout has nothing left
            // to act on.
            loginStates.remove(uuid);
            pendingLogins.remove(uuid);
        });
    }

    /** Converts & color codes into Minecraft § formatting codes */
    public static String colorize(String s) {
        // Every ampersand becomes a section sign, including a literal & in the text, so "&cNo"
        // becomes "§cNo". A null input gives an empty string.
        return s == null ? "" : s.replace('&', '§');
    }

    public static void denyLogin(UUID uuid) {
        if (serverRef == null) return;
        serverRef.execute(() -> {
            // DENIED is removed again at the end of this task; either way, the approval timeout's
            // state check no longer matches afterwards.
            loginStates.put(uuid, LoginState.DENIED);
            PendingLogin pending = pendingLogins.remove(uuid);
            class_3222 player = serverRef.method_3760().method_14602(uuid);
            if (player != null) {
                // The ban uses the live connection's address, so a player who is no longer online
                // gets no IP ban.
                String ip = extractIp(player.field_13987.method_48107());
                IpBanManager.ban(ip);
                player.field_13987.method_52396(class_2561.method_43470(
                    "§cLogin denied by account owner.\n" +
                    "§7Your IP has been temporarily banned for §e" + ConfigManager.ipBanDurationSeconds + "§7 seconds."
                ));
            }
            loginStates.remove(uuid);
        });
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    public static LoginState getState(UUID uuid) {
        // An absent UUID reports APPROVED, which covers entries cleared by disconnect, timeout or
        // denial as well as UUIDs never seen.
        return loginStates.getOrDefault(uuid, LoginState.APPROVED);
    }

    public static void registerMessageId(String messageId, UUID uuid) {
        // Called from the JDA success callback once the DM has been sent.
        messageToPlayer.put(messageId, uuid);
    }

    public static UUID getPlayerForMessage(String messageId) {
        return messageToPlayer.get(messageId);
    }

    // -------------------------------------------------------------------------
    // Utils
    // -------------------------------------------------------------------------

    private static void sendMsg(class_3222 player, String msg) {
        player.method_7353(class_2561.method_43470(msg), false);
    }

    /**
     * For an InetSocketAddress this returns only the host address, without the port; any other
     * address type falls back to toString.
     */
    public static String extractIp(SocketAddress addr) {
        if (addr instanceof InetSocketAddress inet) {
            return inet.getAddress().getHostAddress();
        }
        return addr.toString();
    }
}
