/*
 * Runs the Paper plugin on one Server shared by every test, with JDA and the Discord events as
 * Mockito mocks. start() deletes config.yml and data.yml, loads the plugin, cuts the login timeout
 * to 3 seconds and injects a mocked JDA whose user, channel and message calls answer at once. Time
 * passes only when a test calls ticks, so a 3-second timeout is 60 ticks at Minecraft's 20 per
 * second. Assertions read captured System.out text, the dms list, player state and data.yml. Tests
 * share all of this, so each uses its own names, IPs and Discord IDs.
 */
package com.fenmelio.discordlogin;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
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

import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/** Loads the plugin in the stand-in Paper server, whose ticks the tests run, with JDA and its events as mocks. */
class DiscordLoginPluginTest {

    /**
     * The whole printed history since start(); contains and count search all of it, so names must
     * differ between tests.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final List<MessageCreateData> dms = new CopyOnWriteArrayList<>();
    static final Server server = new Server();
    /**
     * The plugin's link file, relative to the working directory; start() deletes it so no links
     * exist before the plugin loads, and the link test reads it back.
     */
    static final File data = new File("plugins/DiscordLogin/data.yml");
    static JDA jda;

    @BeforeAll
    static void start() throws Exception {
        // Autoflush puts each println into out at once.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // Removing both files before load makes enable write fresh ones, which the first test
        // checks.
        new File("plugins/DiscordLogin/config.yml").delete();
        data.delete();
        server.load(DiscordLoginPluginTest.class.getClassLoader());
        // 3 seconds at 20 ticks per second gives the 60 ticks after which the timeout tests expect
        // a kick.
        ConfigManager.loginTimeoutSeconds = 3;

        jda = mock(JDA.class);
        User user = mock(User.class);
        PrivateChannel channel = mock(PrivateChannel.class);
        CacheRestAction<User> retrieved = answering(user);
        CacheRestAction<PrivateChannel> opened = answering(channel);
        when(jda.retrieveUserById(anyString())).thenReturn(retrieved);
        when(user.openPrivateChannel()).thenReturn(opened);
        when(channel.sendMessage(any(MessageCreateData.class))).thenAnswer(i -> {
            dms.add(i.getArgument(0));
            return mock(MessageCreateAction.class);
        });
        Field field = DiscordBot.class.getDeclaredField("jda");
        field.setAccessible(true);
        field.set(null, jda);
    }

    /** A RestAction that hands value to its success callback at once. */
    @SuppressWarnings("unchecked")
    static <T> CacheRestAction<T> answering(T value) {
        CacheRestAction<T> action = mock(CacheRestAction.class);
        doAnswer(i -> {
            i.<Consumer<T>>getArgument(0).accept(value);
            return null;
        }).when(action).queue(any(), any());
        // Unlike the mod tests, the one-argument queue is stubbed as well, so either form hands
        // over the value at once.
        doAnswer(i -> {
            i.<Consumer<T>>getArgument(0).accept(value);
            return null;
        }).when(action).queue(any());
        return action;
    }

    static void ticks(int count) {
        // Runs count server ticks one after another on the test thread; the timeout and reminder
        // checks measure time in these calls.
        for (int i = 0; i < count; i++) server.tick();
    }

    static int count(String text) {
        // Splitting on the quoted text with limit -1 keeps trailing empty pieces, so pieces minus
        // one counts the occurrences: "a X b X" split on "X" gives "a ", " b " and "", so 2.
        return out.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    static String reply(IReplyCallback event) {
        ArgumentCaptor<String> text = ArgumentCaptor.forClass(String.class);
        // Exactly one reply(String) is demanded, and its text is returned.
        verify(event).reply(text.capture());
        return text.getValue();
    }

    static SlashCommandInteractionEvent link(String discordId, String code) {
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getName()).thenReturn("link");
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
        // At most one code per UUID is pending, so the first match is the player's current code;
        // none fails the test.
        return PlayerDataStore.pendingLinks.entrySet().stream().filter(e -> e.getValue().equals(uuid.toString()))
                .map(e -> e.getKey()).findFirst().orElseThrow();
    }

    static Player linkedPlayerJoins(String name, String discordId, String ip) throws Exception {
        // Links the name-based UUID the join is expected to give this player before the join, so
        // the player arrives already linked.
        PlayerDataStore.link(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), discordId);
        return server.join(name, ip);
    }

    @Test
    void enableWritesConfigAndDataStaysEnabledWithoutATokenAndStopShutsTheBotDown() {
        // Both files exist after enable even though no token is set.
        assertTrue(new File("plugins/DiscordLogin/config.yml").exists() && data.exists());
        // The missing token is logged at SEVERE, yet the plugin still reports itself enabled.
        assertTrue(out.toString().contains("SEVERE: No bot token configured! Edit config.yml."));
        assertTrue(out.toString().contains("DiscordLogin enabled."));
        // Stopping disables the plugin, which is expected to shut down the mocked JDA.
        server.stop();
        assertTrue(out.toString().contains("DiscordLogin disabled."));
        verify(jda).shutdown();
    }

    @Test
    void unlinkedPlayerIsFrozenRemindedAndKickedWhenNotLinkingInTime() throws Exception {
        Player player = server.join("Alex", "10.0.2.1");
        String code = codeOf(player.getUniqueId());
        // Frozen means spectator mode and invulnerable until linked.
        assertEquals(GameMode.SPECTATOR, player.getGameMode());
        assertTrue(out.toString().contains("[Alex] invulnerable: true"));
        assertTrue(out.toString().contains("[Alex] chat: Run in Discord: /link " + code));
        // 59 ticks are one short of the 60-tick timeout: the player is still online and has been
        // shown exactly two action-bar reminders.
        ticks(59);
        assertEquals(2, count("[Alex] action bar: Run /link " + code + " in Discord to play"));
        assertTrue(player.isOnline());
        // The 60th tick brings the kick, and the kick puts the player back in survival.
        ticks(1);
        assertTrue(out.toString().contains("[Alex] kicked: You did not link your Discord account in time."));
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
    }

    @Test
    void linkLinksWithTheCodeIntoDataYmlAndRefusesWrongCodesAndSecondAccounts() throws Exception {
        UUID uuid = server.join("Linker", "10.0.2.2").getUniqueId();
        // NOSUCH has letters outside 0-9A-F, so it never equals a code.
        assertTrue(reply(link("2001", "NOSUCH")).contains("Invalid or expired code"));
        // The code with a leading space and in lower case is expected to be accepted.
        assertTrue(reply(link("2001", " " + codeOf(uuid).toLowerCase())).contains("Linked!"));
        // The UUID is the key and the Discord ID a single-quoted string, which YAML reads back as
        // text, not a number.
        assertTrue(Files.readString(data.toPath()).contains(uuid + ": '2001'"));

        UUID second = server.join("Second", "10.0.2.3").getUniqueId();
        // 2001 is now linked to Linker, so a second account's code is refused and that account
        // stays unlinked.
        assertTrue(reply(link("2001", codeOf(second))).contains("already linked to a different"));
        assertFalse(PlayerDataStore.isLinked(second));
    }

    @Test
    void linkedPlayerIsFrozenAskedInADmAndKickedWithoutAnAnswer() throws Exception {
        Player player = linkedPlayerJoins("Owner", "2004", "10.0.2.4");
        assertEquals(GameMode.SPECTATOR, player.getGameMode());
        assertTrue(out.toString().contains("[Owner] chat: A login request has been sent to your Discord DMs."));
        // Picked by the bold name, since dms holds DMs from every test.
        String dm = dms.stream().map(m -> m.toData().toString()).filter(m -> m.contains("**Owner**"))
                .findFirst().orElseThrow();
        UUID uuid = player.getUniqueId();
        assertTrue(dm.contains("`10.0.2.4`") && dm.contains("login_yes_" + uuid) && dm.contains("login_no_" + uuid), dm);
        // The DM reminder shows on the first tick.
        ticks(1);
        assertTrue(out.toString().contains("[Owner] action bar: Check your Discord DMs to approve login!"));
        // 1 + 59 ticks is the full 60-tick timeout.
        ticks(59);
        assertTrue(out.toString().contains("[Owner] kicked: Login approval timed out."));
    }

    @Test
    void yesUnfreezesNoKicksAndBansTheIpAndOthersCannotAnswer() throws Exception {
        Player player = linkedPlayerJoins("Tom", "2005", "10.0.2.5");
        String yes = "login_yes_" + player.getUniqueId();
        // A press from another Discord ID is refused, and a tick later the login still awaits
        // approval.
        assertTrue(reply(press("2006", yes)).contains("not authorized"));
        ticks(1);
        assertEquals(LoginManager.LoginState.AWAITING_APPROVAL, LoginManager.getState(player.getUniqueId()));

        verify(press("2005", yes)).editMessage("✅ Login approved.");
        // The unfreeze is checked after a tick, which the test expects it to need.
        ticks(1);
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
        assertTrue(out.toString().contains("[Tom] invulnerable: false"));
        assertTrue(out.toString().contains("[Tom] chat: Login approved! Welcome, Tom!"));
        // 80 more ticks add no action-bar lines, so reminders stop once approved.
        int bars = count("[Tom] action bar");
        ticks(80);
        assertEquals(bars, count("[Tom] action bar"));

        // A quit and rejoin start a fresh approval; the player object is taken again from the
        // join.
        server.quit(player);
        player = server.join("Tom", "10.0.2.5");
        press("2005", "login_no_" + player.getUniqueId());
        // The denial's kick shows after one tick.
        ticks(1);
        assertTrue(out.toString().contains("[Tom] kicked: Login denied by account owner."));
        server.join("Tom", "10.0.2.5");
        // (?s) lets .* cross line breaks in the output; 299 or 300 covers a second boundary
        // passing between the ban and the check.
        assertTrue(out.toString().matches("(?s).*\\[Tom] kicked: You are temporarily IP-banned for (299|300) more seconds.*"));
    }

    @Test
    void quitClearsTheLoginStateSoARejoinStartsAfresh() throws Exception {
        Player player = server.join("Quitter", "10.0.2.7");
        String code = codeOf(player.getUniqueId());
        // Quitting while frozen is expected to restore survival and vulnerability and clear the
        // state.
        server.quit(player);
        assertEquals(LoginManager.LoginState.APPROVED, LoginManager.getState(player.getUniqueId()));
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
        assertTrue(out.toString().contains("[Quitter] invulnerable: false"));
        player = server.join("Quitter", "10.0.2.7");
        // The rejoin issues a new code and removes the old one.
        assertNotEquals(code, codeOf(player.getUniqueId()));
        assertFalse(PlayerDataStore.pendingLinks.containsKey(code));
        // Only 59 ticks have passed since the rejoin and the player is still online, so the timer
        // started again with it.
        ticks(59);
        assertTrue(player.isOnline());
    }

    @Test
    void malformedOrForeignButtonsChangeNothing() {
        // Malformed data is answered with "Invalid data", worded differently from the mod.
        assertTrue(reply(press("2001", "login_no_not-a-uuid")).contains("Invalid data"));
        ButtonInteractionEvent other = press("2001", "something_else");
        verify(other, never()).reply(anyString());
        verify(other, never()).editMessage(anyString());
    }
}
