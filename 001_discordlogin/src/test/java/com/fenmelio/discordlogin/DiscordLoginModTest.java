/*
 * Runs the Discord login mod on one MinecraftServer shared by every test, with JDA and the Discord
 * events as Mockito mocks. start() clears both YAML files, loads the mods, cuts the login timeout
 * to 2 seconds, and wires a mocked chain from retrieveUserById through openPrivateChannel to
 * sendMessage. It then puts that JDA into DiscordBot's static jda field by reflection. Joins go
 * through the server, while Discord commands and button presses go straight to DiscordBot's
 * handlers; outcomes are read from captured System.out text, the dms list and PlayerDataStore.
 * Tests share the server, the output, the static stores and ConfigManager's fields, so each uses
 * its own player names, IPs and Discord IDs.
 */
package com.fenmelio.discordlogin;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback;
import net.dv8tion.jda.api.requests.restaction.CacheRestAction;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/** Runs the mod in the stand-in Fabric server, with JDA and its events as mocks. */
class DiscordLoginModTest {

    /**
     * Collects everything printed once start() redirects System.out; await and the assertions
     * search all of it, so lines from earlier tests remain and only distinct player names keep
     * matches apart.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Every MessageCreateData the mocked private channel was asked to send, in order, across all
     * tests.
     */
    static final List<MessageCreateData> dms = new CopyOnWriteArrayList<>();
    static final MinecraftServer server = new MinecraftServer();
    static JDA jda;

    @BeforeAll
    static void start() throws Exception {
        // Autoflush is on, so each println reaches out at once and await can see it while it
        // polls.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // Both files go before loadMods, so the mod writes a fresh default config, which the first
        // test reads, and starts with no links on disk.
        Files.deleteIfExists(Path.of("config", "DiscordLogin.yml"));
        Files.deleteIfExists(Path.of("config", "DiscordLogin-data.yml"));
        server.loadMods(DiscordLoginModTest.class.getClassLoader());
        // Set after loadMods, so the timeout kicks come about 2 seconds after a join, inside
        // await's window of 100 polls of 50 ms.
        ConfigManager.loginTimeoutSeconds = 2;

        jda = mock(JDA.class);
        User user = mock(User.class);
        PrivateChannel channel = mock(PrivateChannel.class);
        // When queued with two callbacks, each action runs its success callback at once on the
        // calling thread; only the two-argument queue is stubbed, so a one-argument queue on these
        // mocks would do nothing.
        CacheRestAction<User> retrieved = answering(user);
        CacheRestAction<PrivateChannel> opened = answering(channel);
        when(jda.retrieveUserById(anyString())).thenReturn(retrieved);
        when(user.openPrivateChannel()).thenReturn(opened);
        when(channel.sendMessage(any(MessageCreateData.class))).thenAnswer(i -> {
            dms.add(i.getArgument(0));
            return mock(MessageCreateAction.class);
        });
        // The field is static, hence set(null, ...); it replaces whatever the mod's own start left
        // there, so later calls that read DiscordBot.jda reach the mock.
        Field field = DiscordBot.class.getDeclaredField("jda");
        field.setAccessible(true);
        field.set(null, jda);
    }

    /** A RestAction that hands value to its success callback at once. */
    @SuppressWarnings("unchecked")
    static <T> CacheRestAction<T> answering(T value) {
        CacheRestAction<T> action = mock(CacheRestAction.class);
        doAnswer(i -> {
            // Argument 0 is the success consumer; the failure consumer in argument 1 is never
            // called, so no test takes a Discord failure path.
            i.<Consumer<T>>getArgument(0).accept(value);
            return null;
        }).when(action).queue(any(), any());
        return action;
    }

    static void await(String text) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, giving the text about 5 seconds to appear before the
        // assertion fails with it in the message.
        for (int i = 0; i < 100 && !out.toString().contains(text); i++) Thread.sleep(50);
        assertTrue(out.toString().contains(text), "expected in output: " + text);
    }

    static String reply(IReplyCallback event) {
        ArgumentCaptor<String> text = ArgumentCaptor.forClass(String.class);
        // verify without a count demands exactly one reply(String) call; none or two fail the
        // test, and the captured text is returned for contains checks.
        verify(event).reply(text.capture());
        return text.getValue();
    }

    static SlashCommandInteractionEvent link(String discordId, String code) {
        // Deep stubs let the chained getOption("code").getAsString() and getUser().getId() be
        // stubbed in one line each; other chained calls return further mocks.
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getName()).thenReturn("discordlink");
        when(event.getOption("code").getAsString()).thenReturn(code);
        when(event.getUser().getId()).thenReturn(discordId);
        new DiscordBot().onSlashCommandInteraction(event);
        return event;
    }

    static ButtonInteractionEvent press(String discordId, String buttonId) {
        ButtonInteractionEvent event = mock(ButtonInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getComponentId()).thenReturn(buttonId);
        when(event.getUser().getId()).thenReturn(discordId);
        new DiscordBot().onButtonInteraction(event);
        return event;
    }

    static String codeOf(UUID uuid) {
        // generateLinkCode drops older codes for the same UUID, so at most one entry matches;
        // orElseThrow fails the test when the join issued none.
        return PlayerDataStore.pendingLinks.entrySet().stream().filter(e -> e.getValue().equals(uuid.toString()))
                .map(e -> e.getKey()).findFirst().orElseThrow();
    }

    @Test
    void startWritesDefaultConfigAndRefusesThePlaceholderToken() throws Exception {
        // Checks the exact YAML line of the default config with the placeholder token quoted, then
        // waits for the complaint that no token is set.
        assertTrue(Files.readString(Path.of("config", "DiscordLogin.yml")).contains("bot-token: \"YOUR_BOT_TOKEN_HERE\""));
        await("No bot token set in config!");
    }

    @Test
    void unlinkedPlayerGetsACodeAndIsKickedWhenNotLinkingInTime() throws Exception {
        UUID uuid = server.join("Newbie", "10.0.1.1").method_5667();
        await("[Newbie] chat: Run the command (in the discord server): /discordlink " + codeOf(uuid));
        // No link is made, so with the 2-second timeout the kick lands about 2 seconds after the
        // join.
        await("[Newbie] kicked: You did not link your Discord account in time.");
    }

    @Test
    void discordlinkLinksWithTheCodeKeepsTheLinkOnDiskAndRefusesAWrongCode() throws Exception {
        UUID uuid = server.join("Steve", "10.0.1.2").method_5667();
        // NOSUCH holds letters outside 0-9A-F, so it can never equal a generated code, and the
        // player must stay unlinked.
        assertTrue(reply(link("1001", "NOSUCH")).contains("Invalid or expired code"));
        assertFalse(PlayerDataStore.isLinked(uuid));

        String code = codeOf(uuid);
        // The test expects the handler to trim and upper-case the input, so a leading space and
        // lower case still match.
        assertTrue(reply(link("1001", " " + code.toLowerCase())).contains("successfully linked"));
        assertFalse(PlayerDataStore.pendingLinks.containsKey(code));
        // load clears the map and rereads DiscordLogin-data.yml, so the ID read back shows that
        // link wrote it to disk.
        PlayerDataStore.load();
        assertEquals("1001", PlayerDataStore.getDiscordId(uuid));
    }

    @Test
    void discordAccountLinkedElsewhereIsWarnedOrKickedAsAnAlt() throws Exception {
        // Gives Discord ID 1003 to another random UUID first, so Alt's code meets an account that
        // is already linked.
        PlayerDataStore.link(UUID.randomUUID(), "1003");
        UUID alt = server.join("Alt", "10.0.1.3").method_5667();

        // With the alt ban off, the refusal leaves Alt's code pending, which is why codeOf(alt)
        // finds it again below.
        ConfigManager.banAltAccounts = false;
        assertTrue(reply(link("1003", codeOf(alt))).contains("already linked to a different Minecraft account"));
        assertFalse(PlayerDataStore.isLinked(alt));

        ConfigManager.banAltAccounts = true;
        assertTrue(reply(link("1003", codeOf(alt))).contains("Alt accounts are not allowed"));
        await("[Alt] kicked: This Discord account is already linked to another Minecraft account.\nAlt accounts are not allowed");
        assertFalse(PlayerDataStore.isLinked(alt));
        // ConfigManager's fields are static and shared, so this is set back to false for the tests
        // that follow.
        ConfigManager.banAltAccounts = false;
    }

    @Test
    void linkedPlayerIsAskedInADmAndKickedWithoutAnAnswer() throws Exception {
        // The name-based UUID from "OfflinePlayer:" plus the name is what the test expects the
        // join to give Owner, so the link is in place before the player arrives; the button ids in
        // the DM confirm the match.
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Owner".getBytes());
        PlayerDataStore.link(uuid, "1004");
        server.join("Owner", "10.0.1.4");
        await("[Owner] chat: A login approval request has been sent to your Discord.");
        verify(jda).retrieveUserById("1004");
        // dms holds DMs from all tests, so this player's is picked by its yes button id in the
        // JSON from toData().
        String dm = dms.stream().map(m -> m.toData().toString()).filter(m -> m.contains("login_yes_" + uuid))
                .findFirst().orElseThrow();
        // The DM must name the player in bold, show the IP as code and carry both the yes and the
        // no button.
        assertTrue(dm.contains("**Owner**") && dm.contains("`10.0.1.4`") && dm.contains("login_no_" + uuid), dm);
        await("[Owner] kicked: Login approval timed out.");
    }

    @Test
    void yesWelcomesNoKicksAndBansTheIpUntilTheBanEnds() throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Tom".getBytes());
        PlayerDataStore.link(uuid, "1005");
        server.join("Tom", "10.0.1.5");
        // A press from another Discord ID is answered with a refusal before the owner's press is
        // tried.
        assertTrue(reply(press("1006", "login_yes_" + uuid)).contains("not authorized"));
        verify(press("1005", "login_yes_" + uuid)).editMessage("✅ Login approved.");
        await("[Tom] chat: Login approved! Welcome, Tom!");
        assertEquals(LoginManager.LoginState.APPROVED, LoginManager.getState(uuid));

        // A 2-second ban lets the test wait it out below; the value stays set for later tests.
        ConfigManager.ipBanDurationSeconds = 2;
        server.quit(server.method_3760().method_14602(uuid));
        server.join("Tom", "10.0.1.5");
        press("1005", "login_no_" + uuid);
        await("[Tom] kicked: Login denied by account owner.");
        server.join("Tom", "10.0.1.5");
        // The rejoin inside the 2-second ban is refused, with the remaining time in the kick text.
        await("[Tom] kicked: You are temporarily IP-banned for ");
        // 2100 ms is just past the 2-second ban.
        Thread.sleep(2100);
        server.join("Tom", "10.0.1.5");
        // A non-null result for Tom's UUID after this join is how the test sees that the expired
        // ban let him stay.
        assertNotNull(server.method_3760().method_14602(uuid));
    }

    @Test
    void quitClearsThePendingLoginAndStopShutsTheBotDown() throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Quitter".getBytes());
        PlayerDataStore.link(uuid, "1007");
        server.join("Quitter", "10.0.1.7");
        assertEquals(LoginManager.LoginState.AWAITING_APPROVAL, LoginManager.getState(uuid));
        server.quit(server.method_3760().method_14602(uuid));
        // After the quit the state reads APPROVED, the value the test expects once the pending
        // login is cleared.
        assertEquals(LoginManager.LoginState.APPROVED, LoginManager.getState(uuid));

        // Fires the Fabric SERVER_STOPPING callbacks directly; the mod is expected to shut the
        // bot's JDA down.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        verify(jda).shutdown();
    }

    @Test
    void linkCodesAreSixHexCharactersAndANewCodeDropsTheOld() {
        UUID uuid = UUID.randomUUID();
        PlayerDataStore.generateLinkCode(uuid);
        // The second call removes the first code, as generateLinkCode clears older codes for the
        // same UUID before adding one.
        String second = PlayerDataStore.generateLinkCode(uuid);
        // The code is six hex digits of a random UUID, upper-cased, so only 0-9 and A-F can occur.
        assertTrue(second.matches("[0-9A-F]{6}"), second);
        assertEquals(List.of(second), PlayerDataStore.pendingLinks.entrySet().stream()
                .filter(e -> e.getValue().equals(uuid.toString())).map(e -> e.getKey()).toList());
        assertNull(PlayerDataStore.getUuidForDiscord("no-such-user"));
    }

    @Test
    void malformedOrForeignButtonsChangeNothing() {
        // The prefix matches but the rest is not a UUID, which is expected to draw the "Invalid
        // request data" reply.
        assertTrue(reply(press("1001", "login_yes_not-a-uuid")).contains("Invalid request data"));
        // An id outside the login_ buttons must get neither a reply nor an edit.
        ButtonInteractionEvent other = press("1001", "something_else");
        verify(other, never()).reply(anyString());
        verify(other, never()).editMessage(anyString());
    }
}
