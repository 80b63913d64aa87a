// Stand-in for Discord's servers, REST API and gateway; not Discord. The real JDA logs into it once
// the program's JVM points discord.com at 127.0.0.1 and gateway.discord.gg at 127.0.0.2 (see start.sh).
// It holds one guild with one text channel, the bot user, the users the console names, their DM
// channels, the commands the bot registers and every message the bot sends. Console lines:
//   USERID /COMMAND VALUE   runs that registered slash command as that user in the guild's channel
//   USERID press BUTTONID   presses that button of the newest message carrying it, as that user
package discordstub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

public class DiscordServer extends WebSocketServer implements HttpHandler {

    // Snowflakes count up from a fixed start, so the guild keeps its id from one start to the next.
    private final AtomicLong ids = new AtomicLong(1_300_000_000_000_000_000L);
    private final String guildId = id();
    private final String channelId = id();
    private final DataObject bot = DataObject.empty().put("id", id()).put("username", "DiscordLogin").put("bot", true);

    private final Map<String, DataObject> users = new HashMap<>();
    private final Map<String, String> dmChannels = new HashMap<>();          // user id -> DM channel id
    private final Map<String, String> interactionUsers = new HashMap<>();    // interaction id -> user id
    private final Map<String, DataObject> interactionMessages = new HashMap<>();
    private final List<DataObject> messages = new ArrayList<>();
    private DataArray guildCommands = DataArray.empty();
    private DataArray globalCommands = DataArray.empty();
    private WebSocket gateway;
    private int sequence;

    public DiscordServer() {
        super(new InetSocketAddress("127.0.0.2", 443));
    }

    private String id() {
        return Long.toString(ids.incrementAndGet());
    }

    private DataObject user(String id) {
        return users.computeIfAbsent(id, k -> DataObject.empty().put("id", k).put("username", "user" + k));
    }

    // ---- REST ----

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            System.out.println("Failed on " + exchange.getRequestURI() + ": " + e);
            send(exchange, 500, error(0, e.toString()));
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+/", "").split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        DataObject request = body.length > 0 && body[0] == '{' ? DataObject.fromJson(body) : DataObject.empty();
        // Any non-blank token after "Bot " is accepted here, unlike Discord, which answers 401 to
        // a token it does not recognise.
        if (auth == null || !auth.startsWith("Bot ") || auth.substring(4).isBlank()) {
            send(exchange, 401, error(0, "401: Unauthorized"));
        } else if (method.equals("GET") && path[0].equals("users")) {
            // Only users the console has named or a DM was opened to are known here; any other id
            // gives 404 Unknown User, while Discord returns any existing user.
            DataObject found = path[1].equals("@me") ? bot : users.get(path[1]);
            send(exchange, found == null ? 404 : 200, found == null ? error(10013, "Unknown User") : found);
        } else if (method.equals("PUT") && path[0].equals("applications")) {
            DataArray commands = DataArray.fromJson(new String(body, StandardCharsets.UTF_8));
            commands.stream(DataArray::getObject).forEach(command -> command.put("id", id()));
            if (path.length == 5) guildCommands = commands; else globalCommands = commands;
            System.out.println("Commands registered " + (path.length == 5 ? "in the guild" : "globally") + ": "
                    + String.join(", ", commands.stream(DataArray::getObject).map(c -> "/" + c.getString("name")).toList()));
            send(exchange, 200, commands);
        } else if (method.equals("POST") && path[0].equals("users")) {
            String recipient = request.getString("recipient_id");
            String channel = dmChannels.computeIfAbsent(recipient, k -> id());
            send(exchange, 200, DataObject.empty().put("id", channel).put("type", 1)
                    .put("recipients", DataArray.empty().add(user(recipient))));
        } else if (method.equals("POST") && path[0].equals("channels")) {
            send(exchange, 200, storeMessage(path[1], request));
        } else if (method.equals("POST") && path[0].equals("interactions")) {
            // Every callback is accepted with 204, with no check of the interaction token, the
            // 3-second limit or whether the interaction was already answered, all of which Discord
            // enforces.
            answer(path[1], request);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            send(exchange, 404, error(0, "404: Not Found"));
        }
    }

    private static DataObject error(int code, String message) {
        return DataObject.empty().put("code", code).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private DataObject storeMessage(String channel, DataObject request) {
        DataArray embeds = request.optArray("embeds").orElseGet(DataArray::empty);
        embeds.stream(DataArray::getObject).forEach(embed -> embed.put("type", "rich"));
        DataObject message = DataObject.empty().put("id", id()).put("type", 0).put("channel_id", channel)
                .put("author", bot).put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty())
                .put("content", request.getString("content", "")).put("embeds", embeds)
                .put("components", request.optArray("components").orElseGet(DataArray::empty));
        messages.add(message);
        String to = dmChannels.entrySet().stream().filter(e -> e.getValue().equals(channel))
                .map(Map.Entry::getKey).findFirst().orElse("channel " + channel);
        System.out.println("DM to " + to + ":" + describe(message));
        return message;
    }

    private void answer(String interactionId, DataObject callback) {
        DataObject data = callback.optObject("data").orElseGet(DataObject::empty);
        String to = interactionUsers.get(interactionId);
        if (callback.getInt("type") == 7) {
            DataObject message = interactionMessages.get(interactionId);
            for (String key : List.of("content", "embeds", "components")) {
                if (data.hasKey(key)) message.put(key, data.get(key));
            }
            System.out.println("Edit for " + to + ":" + describe(message));
        } else {
            boolean ephemeral = (data.getInt("flags", 0) & 64) != 0;
            System.out.println("Reply to " + to + (ephemeral ? " (ephemeral)" : "") + ": " + data.getString("content", ""));
        }
    }

    private static String describe(DataObject message) {
        StringBuilder out = new StringBuilder(" " + message.getString("content", ""));
        message.getArray("embeds").stream(DataArray::getObject).forEach(embed -> {
            out.append("\n  ").append(embed.getString("title", "")).append("\n  ").append(embed.getString("description", ""));
            embed.optArray("fields").ifPresent(fields -> fields.stream(DataArray::getObject).forEach(field ->
                    out.append("\n  ").append(field.getString("name")).append(": ").append(field.getString("value"))));
            embed.optObject("footer").ifPresent(footer -> out.append("\n  ").append(footer.getString("text")));
        });
        buttons(message).forEach(button -> out.append("\n  [").append(button.getString("custom_id"))
                .append("] ").append(button.getString("label", "")));
        return out.toString();
    }

    private static List<DataObject> buttons(DataObject message) {
        return message.getArray("components").stream(DataArray::getObject)
                .flatMap(row -> row.getArray("components").stream(DataArray::getObject)).toList();
    }

    // ---- Gateway ----

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        DataObject payload = DataObject.fromJson(text);
        if (payload.getInt("op") == 1) {
            conn.send("{\"op\":11}");
        } else if (payload.getInt("op") == 2) {
            // Only a blank token is refused here; Discord closes with 4004 for any token it cannot
            // authenticate.
            if (payload.getObject("d").getString("token", "").isBlank()) {
                conn.close(4004, "Authentication failed.");
                return;
            }
            gateway = conn;
            sequence = 0;
            dispatch("READY", DataObject.empty().put("user", bot).put("session_id", id()).put("v", 10)
                    .put("private_channels", DataArray.empty())
                    .put("guilds", DataArray.empty().add(DataObject.empty().put("id", guildId))));
            dispatch("GUILD_CREATE", DataObject.empty().put("id", guildId).put("name", "Stand-in Guild")
                    .put("afk_timeout", 300).put("member_count", 1)
                    .put("members", DataArray.empty().add(DataObject.empty().put("user", bot).put("roles", DataArray.empty())))
                    .put("channels", DataArray.empty().add(DataObject.empty().put("id", channelId).put("type", 0)
                            .put("name", "general").put("position", 0).put("permission_overwrites", DataArray.empty())))
                    .put("roles", DataArray.empty()).put("threads", DataArray.empty())
                    .put("guild_scheduled_events", DataArray.empty()).put("emojis", DataArray.empty())
                    .put("voice_states", DataArray.empty()));
            System.out.println("Bot " + bot.getString("id") + " logged in.");
        }
    }

    private void dispatch(String type, DataObject data) {
        gateway.send(DataObject.empty().put("op", 0).put("t", type).put("s", ++sequence).put("d", data).toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn == gateway) System.out.println("Bot disconnected.");
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("Gateway error: " + e);
    }

    @Override
    public void onStart() {
    }

    // ---- Console ----

    private synchronized void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words.length < 2 || gateway == null) {
            System.out.println(gateway == null ? "No bot is logged in." : "Use: USERID /COMMAND VALUE, or USERID press BUTTONID");
            return;
        }
        DataObject user = user(words[0]);
        String interactionId = id();
        DataObject interaction = DataObject.empty().put("id", interactionId).put("token", "token" + interactionId)
                .put("application_id", bot.getString("id")).put("authorizing_integration_owners", DataObject.empty());
        if (words[1].startsWith("/")) {
            String name = words[1].substring(1);
            boolean inGuild = guildCommands.stream(DataArray::getObject).anyMatch(c -> c.getString("name").equals(name));
            DataObject command = (inGuild ? guildCommands : globalCommands).stream(DataArray::getObject)
                    .filter(c -> c.getString("name").equals(name)).findFirst().orElse(null);
            if (command == null) {
                System.out.println("No command /" + name + " is registered.");
                return;
            }
            DataArray options = DataArray.empty();
            command.optArray("options").filter(o -> words.length == 3 && o.length() > 0).ifPresent(o -> options.add(
                    DataObject.empty().put("name", o.getObject(0).getString("name")).put("type", 3).put("value", words[2])));
            DataObject data = DataObject.empty().put("id", command.getString("id")).put("name", name).put("type", 1)
                    .put("options", options);
            if (inGuild) data.put("guild_id", guildId);
            interaction.put("type", 2).put("channel_id", channelId).put("context", 0)
                    .put("guild", DataObject.empty().put("id", guildId))
                    .put("member", DataObject.empty().put("user", user).put("roles", DataArray.empty()))
                    .put("channel", DataObject.empty().put("id", channelId).put("type", 0)).put("data", data);
        } else if (words[1].equals("press") && words.length == 3) {
            DataObject message = null;
            for (DataObject m : messages) {
                if (buttons(m).stream().anyMatch(b -> words[2].equals(b.getString("custom_id", null)))) message = m;
            }
            if (message == null) {
                System.out.println("No message carries the button " + words[2] + ".");
                return;
            }
            interactionMessages.put(interactionId, message);
            interaction.put("type", 3).put("channel_id", message.getString("channel_id")).put("context", 1)
                    .put("user", user).put("message", message)
                    .put("channel", DataObject.empty().put("id", message.getString("channel_id")).put("type", 1)
                            .put("recipients", DataArray.empty().add(bot)))
                    .put("data", DataObject.empty().put("custom_id", words[2]).put("component_type", 2));
        } else {
            System.out.println("Use: USERID /COMMAND VALUE, or USERID press BUTTONID");
            return;
        }
        interactionUsers.put(interactionId, words[0]);
        dispatch("INTERACTION_CREATE", interaction);
    }

    /** args[0]: the PKCS12 key store (password changeit) holding the certificate for discord.com and gateway.discord.gg. */
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        DiscordServer discord = new DiscordServer();
        HttpsServer rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/", discord);
        rest.setExecutor(Executors.newCachedThreadPool());
        rest.start();
        // TLS 1.2 on the gateway: under TLS 1.3 a reconnect's WebSocket handshake was once seen to hang
        // until JDA timed out (Java-WebSocket can leave the upgrade request that came with the last
        // handshake record unread).
        SSLParameters gatewayTls = ssl.getDefaultSSLParameters();
        gatewayTls.setProtocols(new String[] {"TLSv1.2"});
        discord.setWebSocketFactory(new SSLParametersWebSocketServerFactory(ssl, gatewayTls));
        discord.start();
        System.out.println("Discord stand-in running. Guild id: " + discord.guildId + " (channel #general)");
        System.out.println("Commands: USERID /COMMAND VALUE, USERID press BUTTONID");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) discord.command(line);
        }
    }
}
