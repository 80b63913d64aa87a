// Stand-in for the Paper server; not the real game. As a program it loads the plugin jar named on
// the command line, ticks 20 times a second on its main thread and reads console lines:
//   join NAME IP   a player in survival mode connects from that address
//   quit NAME      the player leaves
//   stop           the plugin is disabled and the server stops
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private JavaPlugin plugin;

    /** The online player with this UUID, or null. */
    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Reads plugin.yml, creates its main class with the data folder plugins/NAME/ and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"));
        plugin.onEnable();
        return plugin;
    }

    /** A player of that name, in survival mode, connects from ip; PlayerJoinEvent fires. */
    public Player join(String name, String ip) throws Exception {
        Player player = new Player(name, new InetSocketAddress(InetAddress.getByName(ip), 25565), this);
        players.put(player.getUniqueId(), player);
        print(name, "joined", ip);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** PlayerQuitEvent fires and the player goes offline. */
    public void quit(Player player) {
        if (!player.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        print(player.getName(), "left", "");
    }

    /** One tick of the main thread. */
    public void tick() {
        BukkitRunnable.tickAll();
    }

    public void stop() {
        plugin.onDisable();
    }

    public static void print(String player, String what, String text) {
        System.out.println("[" + player + "] " + what + ": " + text.replaceAll("§.", ""));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}));
        System.out.println("Server started. Commands: join NAME IP, quit NAME, stop");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        console.setDaemon(true);
        console.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                String[] words = line.split("\\s+");
                if (words[0].equals("stop")) {
                    server.stop();
                    System.exit(0);
                } else if (words[0].equals("join") && words.length == 3) {
                    server.join(words[1], words[2]);
                } else if (words[0].equals("quit") && words.length == 2) {
                    server.players.values().stream().filter(p -> p.getName().equals(words[1])).forEach(server::quit);
                } else {
                    System.out.println("Commands: join NAME IP, quit NAME, stop");
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }
}
