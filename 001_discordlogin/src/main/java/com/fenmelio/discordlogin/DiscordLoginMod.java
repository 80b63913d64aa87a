/*
 * Entry point that Fabric calls once at startup: it loads the config, starts the bot, and connects
 * server join, disconnect and stopping events to LoginManager and DiscordBot. The order matters,
 * because DiscordBot.start reads the fields that ConfigManager.load fills. When a token is set,
 * start blocks until the bot is connected.
 */
package com.fenmelio.discordlogin;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscordLoginMod implements ModInitializer {

    public static final String MOD_ID = "discordlogin";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("DiscordLogin mod initializing...");

        ConfigManager.load();
        DiscordBot.start();

        // Join and disconnect each pass the handler's field_14140 to LoginManager.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            LoginManager.handleJoin(handler.field_14140, server)
        );

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            LoginManager.handleDisconnect(handler.field_14140)
        );

        ServerLifecycleEvents.SERVER_STOPPING.register(server ->
            DiscordBot.shutdown()
        );

        LOGGER.info("DiscordLogin mod initialized.");
    }
}
