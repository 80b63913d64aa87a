/*
 * Runs a Discord bot that links Discord users to Minecraft players through a /link slash command.
 * It also DMs linked owners with Yes/No buttons so they can approve each join. start builds the
 * shared client and registers /link, and the login flow calls sendLoginRequest. The two listener
 * callbacks write links into PlayerDataStore and pass button decisions to LoginManager. The
 * joining player's UUID travels inside each button's component ID, so a click carries it back with
 * no extra lookup.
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
     * Shared by start, shutdown and sendLoginRequest; stays null if no usable token was configured
     * or the builder threw.
     */
    private static JDA jda;

    public static void start(DiscordLoginPlugin plugin) {
        String token = ConfigManager.botToken;
        // A missing, blank or unchanged default token stops here before any network call, leaving
        // jda null so later sends are skipped.
        if (token == null || token.isBlank() || token.equals("YOUR_BOT_TOKEN_HERE")) {
            plugin.getLogger().severe("No bot token configured! Edit config.yml.");
            return;
        }
        try {
            jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.DIRECT_MESSAGES, GatewayIntent.GUILD_MEMBERS, GatewayIntent.MESSAGE_CONTENT)
                    .addEventListeners(new DiscordBot())
                    .build();

            // Blocks the enabling thread until the gateway connection is ready, so the guild
            // lookup and command registration below run against a connected client.
            jda.awaitReady();

            // Register guild-scoped commands for instant registration
            if (ConfigManager.guildId != 0) {
                // Guild-scoped commands take effect in that guild at once; if the bot is not in
                // that guild, the lookup gives null and the else branch registers globally
                // instead.
                Guild guild = jda.getGuildById(ConfigManager.guildId);
                if (guild != null) {
                    // updateCommands replaces the guild's command list with just /link; the code
                    // option is required, so Discord does not send the command without it.
                    guild.updateCommands().addCommands(
                        Commands.slash("link", "Link your Minecraft account")
                            .addOption(OptionType.STRING, "code", "The 6-character code shown in-game", true)
                    ).queue(
                        ok -> plugin.getLogger().info("Guild slash commands registered."),
                        err -> plugin.getLogger().warning("Failed to register commands: " + err.getMessage())
                    );
                } else {
                    plugin.getLogger().warning("Could not find guild " + ConfigManager.guildId + ". Registering globally (1hr delay).");
                    jda.updateCommands().addCommands(
                        Commands.slash("link", "Link your Minecraft account")
                            .addOption(OptionType.STRING, "code", "The 6-character code shown in-game", true)
                    ).queue();
                }
            } else {
                plugin.getLogger().warning("guild-id not set in config.yml — /link will have up to 1 hour delay. Set your guild ID for instant registration.");
                // With guild-id left at 0, /link is registered globally; this queue has no
                // callbacks, so its outcome is not logged.
                jda.updateCommands().addCommands(
                    Commands.slash("link", "Link your Minecraft account")
                        .addOption(OptionType.STRING, "code", "The 6-character code shown in-game", true)
                ).queue();
            }

            plugin.getLogger().info("Discord bot started successfully.");
        } catch (Exception e) {
            // Any exception from building, awaiting or registering is only logged, so the plugin
            // finishes enabling without a working bot.
            plugin.getLogger().severe("Failed to start Discord bot: " + e.getMessage());
        }
    }

    public static void shutdown() {
        // The null check covers the early return in start when no token was set.
        if (jda != null) jda.shutdown();
    }

    /** Send a DM with embed + buttons asking the account owner to approve or deny. */
    public static void sendLoginRequest(String discordUserId, String playerName, String ip, String date, UUID uuid) {
        // With no client no DM goes out; the player then stays frozen until LoginManager's timeout
        // kicks them.
        if (jda == null) return;

        // Three chained async steps run on JDA's callback threads, not the server thread: fetch
        // the user, open the DM channel, then send.
        jda.retrieveUserById(discordUserId).queue(user -> {
            user.openPrivateChannel().queue(channel -> {

                EmbedBuilder embed = new EmbedBuilder()
                        .setTitle("⚠️ Login Request")
                        .setDescription("Someone is trying to log in to your Minecraft account **" + playerName + "**.")
                        .addField("IP Address", "`" + ip + "`", true)
                        .addField("Date", "`" + date + "`", true)
                        .setColor(Color.ORANGE)
                        .setFooter("Press No to deny and temporarily ban the IP.");

                MessageCreateData message = new MessageCreateBuilder()
                        .setEmbeds(embed.build())
                        .setActionRow(
                                Button.success("login_yes_" + uuid, "✅  Yes, that's me"),
                                Button.danger("login_no_"  + uuid, "❌  No, deny this login")
                        )
                        .build();

                // On success, the message ID is mapped to the UUID in LoginManager; the button
                // handler itself reads the UUID from the component ID.
                channel.sendMessage(message).queue(
                    sent -> LoginManager.registerMessageId(sent.getId(), uuid),
                    err  -> DiscordLoginPlugin.getInstance().getLogger()
                                .warning("Failed to DM " + discordUserId + ": " + err.getMessage())
                );
            });
        }, err -> DiscordLoginPlugin.getInstance().getLogger()
                       .warning("Could not find Discord user " + discordUserId));
    }

    // ── Slash command: /link <code> ──────────────────────────────────────────

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Only /link is handled; other command names get no reply.
        if (!event.getName().equals("link")) return;

        // Uppercasing matches generateLinkCode, which stores upper-case codes, so a typed abc123
        // finds ABC123; trim drops stray spaces.
        String code = event.getOption("code").getAsString().toUpperCase().trim();
        String discordUserId = event.getUser().getId();

        // Look up the code in pending links
        String uuidStr = PlayerDataStore.pendingLinks.get(code);
        // Codes live only in memory, so a code from before a restart, or one replaced by a newer
        // join, lands here.
        if (uuidStr == null) {
            event.reply("❌ Invalid or expired code. Make sure you typed it correctly.")
                 .setEphemeral(true).queue();
            return;
        }

        // Don't allow a Discord account to be linked to two MC accounts
        String existing = PlayerDataStore.getUuidForDiscord(discordUserId);
        // Relinking the same Discord account to the same UUID passes; a different UUID is refused.
        // link then replaces any Discord ID already stored for this UUID.
        if (existing != null && !existing.equals(uuidStr)) {
            event.reply("⚠️ Your Discord is already linked to a different Minecraft account.")
                 .setEphemeral(true).queue();
            return;
        }

        UUID uuid = UUID.fromString(uuidStr);
        // The code is removed before linking, so it cannot be used a second time.
        PlayerDataStore.pendingLinks.remove(code);
        // link also writes data.yml, so the pairing survives restarts. The player is not approved
        // here; on rejoin, handleJoin sees the link and sends the approval DM.
        PlayerDataStore.link(uuid, discordUserId);

        event.reply("✅ Linked! Rejoin the server and approve the login in your DMs.")
             .setEphemeral(true).queue();

        DiscordLoginPlugin.getInstance().getLogger()
            .info("Linked UUID " + uuid + " to Discord " + discordUserId);
    }

    // ── Button interaction (Yes/No) ──────────────────────────────────────────

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Component IDs without either prefix are ignored.
        String id = event.getComponentId();
        if (id.startsWith("login_yes_")) {
            handleButton(event, id.substring("login_yes_".length()), true);
        } else if (id.startsWith("login_no_")) {
            handleButton(event, id.substring("login_no_".length()), false);
        }
    }

    private void handleButton(ButtonInteractionEvent event, String uuidStr, boolean approved) {
        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            event.reply("❌ Invalid data.").setEphemeral(true).queue();
            return;
        }

        String discordId = PlayerDataStore.getDiscordId(uuid);
        // Only the Discord account currently linked to that UUID may decide. A different clicker,
        // or a UUID with no link, gets an ephemeral refusal and the message is left unchanged.
        if (discordId == null || !discordId.equals(event.getUser().getId())) {
            event.reply("❌ You are not authorized to approve this login.").setEphemeral(true).queue();
            return;
        }

        // Both LoginManager calls schedule onto the server thread, so the message edit here does
        // not wait for the unfreeze or kick.
        if (approved) {
            LoginManager.approveLogin(uuid);
            // Empty setComponents and setEmbeds strip the buttons and embed, so the decision
            // cannot be clicked again.
            event.editMessage("✅ Login approved.").setComponents().setEmbeds().queue();
        } else {
            LoginManager.denyLogin(uuid);
            event.editMessage("❌ Login denied. IP temporarily banned.").setComponents().setEmbeds().queue();
        }
    }
}
