/*
 * Runs the JDA bot that handles the Discord side of login: linking through the /discordlink slash
 * command, and approving or denying a join through buttons in a direct message. start reads the
 * token and guild id, so it must run after ConfigManager.load, and it loads PlayerDataStore before
 * the bot can receive commands. sendLoginRequest puts the player's UUID into both button ids, so
 * onButtonInteraction can recover it from the click alone, and handleApproval checks the clicker
 * against PlayerDataStore before passing the decision to LoginManager. Every JDA request is queued
 * asynchronously, so failures show up only as log lines from the error callbacks.
 */
package com.fenmelio.discordlogin;

import java.awt.Color;
import java.util.UUID;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;

public class DiscordBot extends ListenerAdapter {

    /**
     * Stays null if the token check fails or the builder throws; sendLoginRequest and shutdown do
     * nothing while it is null.
     */
    private static JDA jda;

    // -------------------------------------------------------------------------
    // Startup / shutdown
    // -------------------------------------------------------------------------

    public static void start() {
        String token = ConfigManager.botToken;
        // YOUR_BOT_TOKEN_HERE is the placeholder that ConfigManager.createDefault writes, so a
        // freshly generated config counts as unset. Returning here also skips
        // PlayerDataStore.load.
        if (token == null || token.isBlank() || token.equals("YOUR_BOT_TOKEN_HERE")) {
            DiscordLoginMod.LOGGER.error("DiscordLogin: No bot token set in config! Mod will not function.");
            return;
        }
        // Load saved link data before anyone tries to log in
        PlayerDataStore.load();
        try {
            jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.DIRECT_MESSAGES, GatewayIntent.GUILD_MEMBERS, GatewayIntent.MESSAGE_CONTENT)
                    .addEventListeners(new DiscordBot())
                    .build();

            // Blocks the calling thread until the gateway connection is ready, because
            // getGuildById reads a cache that is empty before that point.
            jda.awaitReady();

            Guild guild = jda.getGuildById(ConfigManager.guildId);
            // A wrong guild-id, including the default 0, stops here after the bot is already
            // connected. The listener stays attached, so buttons still work, but this call
            // registers no slash command.
            if (guild == null) {
                DiscordLoginMod.LOGGER.error("Could not find guild with ID: " + ConfigManager.guildId);
                return;
            }

            // Register the slash command as a guild command
            guild.updateCommands()
                 .addCommands(
                     Commands.slash("discordlink", "Link your Minecraft account to Discord")
                             .addOption(OptionType.STRING, "code", "The link code shown in-game", true)
                 )
                 .queue(
                     success -> DiscordLoginMod.LOGGER.info("Guild slash command registered."),
                     error   -> DiscordLoginMod.LOGGER.error("Failed to register slash command", error)
                 );

            DiscordLoginMod.LOGGER.info("Discord bot started successfully.");
        } catch (Exception e) {
            DiscordLoginMod.LOGGER.error("Failed to start Discord bot: " + e.getMessage(), e);
        }
    }

    public static void shutdown() {
        if (jda != null) jda.shutdown();
    }

    // -------------------------------------------------------------------------
    // DM a user with Yes/No buttons
    // -------------------------------------------------------------------------

    public static void sendLoginRequest(String discordUserId, String playerName, String ip, String date, UUID uuid) {
        // With no running client the request is dropped without a message, and the player is left
        // to the approval timeout in LoginManager.
        if (jda == null) return;
        jda.retrieveUserById(discordUserId).queue(user -> {
            user.openPrivateChannel().queue(channel -> {
                EmbedBuilder embed = new EmbedBuilder()
                        .setTitle("⚠️ Login Request")
                        .setDescription("Someone is trying to log in to your Minecraft account **" + playerName + "**.")
                        .addField("IP Address", "`" + ip + "`", true)
                        .addField("Date", "`" + date + "`", true)
                        .setColor(Color.ORANGE)
                        .setFooter("If this was not you, press No to deny and temporarily ban the IP.");

                MessageCreateData message = new MessageCreateBuilder()
                        .setEmbeds(embed.build())
                        .setActionRow(
                                Button.success("login_yes_" + uuid, "✅  Yes, that's me"),
                                Button.danger("login_no_"  + uuid, "❌  No, deny this login")
                        )
                        .build();

                // On success the sent message id is recorded in LoginManager, mapped to the
                // player's UUID.
                channel.sendMessage(message).queue(
                        sent -> LoginManager.registerMessageId(sent.getId(), uuid),
                        err  -> DiscordLoginMod.LOGGER.error("Failed to DM user " + discordUserId + ": " + err.getMessage())
                );
            }, err -> DiscordLoginMod.LOGGER.error("Could not open DM with " + discordUserId + ": " + err.getMessage()));
        }, err -> DiscordLoginMod.LOGGER.error("Could not retrieve Discord user " + discordUserId + ": " + err.getMessage()));
    }

    // -------------------------------------------------------------------------
    // Slash command: /discordlink <code>
    // -------------------------------------------------------------------------

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!event.getName().equals("discordlink")) return;

        // getOption is non-null here because the option was registered as required. Upper-casing
        // and trimming the input means pendingLinks must be keyed by upper-case codes for a lookup
        // to match.
        String code          = event.getOption("code").getAsString().toUpperCase().trim();
        String discordUserId = event.getUser().getId();

        // pendingLinks maps a code to a UUID string. A code already removed by an earlier link or
        // an alt rejection also ends here.
        String uuidStr = PlayerDataStore.pendingLinks.get(code);
        if (uuidStr == null) {
            event.reply("❌ Invalid or expired code. Make sure you typed it correctly.")
                    .setEphemeral(true).queue();
            return;
        }

        UUID uuid = UUID.fromString(uuidStr);

        // ---- Alt-account check ----
        // If this Discord account is already linked to a DIFFERENT Minecraft
        // account, this is an alt account trying to link.
        String existingUuid = PlayerDataStore.getUuidForDiscord(discordUserId);
        // Re-linking the same UUID falls through to the normal path. For example, if Discord user
        // D is linked to A and uses a code issued for B, then existingUuid is A and uuidStr is B,
        // so the alt branch runs.
        if (existingUuid != null && !existingUuid.equals(uuidStr)) {
            if (ConfigManager.banAltAccounts) {
                event.reply("⛔ Alt accounts are not allowed. Your Discord account is already " +
                            "linked to a different Minecraft account.")
                        .setEphemeral(true).queue();

                // Burn the code and remove the player who is trying to join.
                PlayerDataStore.pendingLinks.remove(code);
                // kickAlt does nothing until some player has joined since startup, because it
                // needs LoginManager's server reference.
                LoginManager.kickAlt(uuid, ConfigManager.altAccountKickMessage);

                DiscordLoginMod.LOGGER.info("Rejected alt account " + uuid + " (Discord " + discordUserId
                        + " already linked to " + existingUuid + ")");
                return;
            } else {
                // Alts allowed: just warn that this won't link.
                event.reply("⚠️ Your Discord account is already linked to a different Minecraft account. Contact an admin if you need to re-link.")
                        .setEphemeral(true).queue();
                // In this branch the code stays in pendingLinks, so it can still be used later,
                // including from a different Discord account.
                return;
            }
        }

        // Normal first-time link (or re-link of the same account - harmless).
        PlayerDataStore.pendingLinks.remove(code);
        // The code is removed before linking so it cannot be used a second time.
        PlayerDataStore.link(uuid, discordUserId);

        event.reply("✅ Your Minecraft account has been successfully linked! You can now log in using Discord approval.")
                .setEphemeral(true).queue();

        DiscordLoginMod.LOGGER.info("Linked Minecraft UUID " + uuid + " to Discord user " + discordUserId);
    }

    // -------------------------------------------------------------------------
    // Button: Yes / No
    // -------------------------------------------------------------------------

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Any other component id is ignored, so other buttons pass through this listener
        // untouched.
        String componentId = event.getComponentId();

        if (componentId.startsWith("login_yes_")) {
            // Everything after the prefix is treated as the UUID string; a malformed tail is
            // caught in handleApproval.
            String uuidStr = componentId.substring("login_yes_".length());
            handleApproval(event, uuidStr, true);
        } else if (componentId.startsWith("login_no_")) {
            String uuidStr = componentId.substring("login_no_".length());
            handleApproval(event, uuidStr, false);
        }
    }

    /**
     * Shared by both buttons: it parses the UUID, checks that the clicker is the Discord account
     * linked to that UUID, then hands the decision to LoginManager and replaces the DM with a
     * plain text result.
     */
    private void handleApproval(ButtonInteractionEvent event, String uuidStr, boolean approved) {
        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            event.reply("❌ Invalid request data.").setEphemeral(true).queue();
            return;
        }

        String discordId = PlayerDataStore.getDiscordId(uuid);
        // Only the linked Discord account may decide. A UUID with no link also ends here.
        if (discordId == null || !discordId.equals(event.getUser().getId())) {
            event.reply("❌ You are not authorized to approve this login.").setEphemeral(true).queue();
            return;
        }

        if (approved) {
            LoginManager.approveLogin(uuid);
            // Calling setComponents() and setEmbeds() with no arguments clears the buttons and the
            // embed, so this message cannot answer the same request twice.
            event.editMessage("✅ Login approved.").setComponents().setEmbeds().queue();
        } else {
            LoginManager.denyLogin(uuid);
            event.editMessage("❌ Login denied. The IP has been temporarily banned.").setComponents().setEmbeds().queue();
        }
    }
}
