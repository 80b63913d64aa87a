// Stand-in for the Minecraft server and for the Fabric Loader that starts its mods; not the real game.
// As a program it loads the mod jar named on the command line and reads console lines:
//   join NAME IP   a player connects from that address
//   quit NAME      the player leaves
//   stop           the server stops
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.yaml.snakeyaml.Yaml;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

public class MinecraftServer {

    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final class_3324 playerList = new class_3324();

    /** Runs the task on the server thread. */
    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    /** The player list. */
    public class_3324 method_3760() {
        return playerList;
    }

    /** As the Fabric Loader does at start: creates each "main" entrypoint of every fabric.mod.json and initializes it. */
    @SuppressWarnings("unchecked")
    public void loadMods(ClassLoader loader) throws Exception {
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                Map<String, Object> mod = new Yaml().load(in);
                Map<String, List<String>> entrypoints = (Map<String, List<String>>) mod.get("entrypoints");
                for (String main : entrypoints.getOrDefault("main", List.of())) {
                    ((ModInitializer) Class.forName(main, true, loader).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
    }

    /** A player of that name connects from ip; JOIN fires. */
    public class_3222 join(String name, String ip) throws Exception {
        class_3222 player = new class_3222(name, new InetSocketAddress(InetAddress.getByName(ip), 25565), this);
        playerList.players.put(player.method_5667(), player);
        print(name, "joined", ip);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, new PacketSender() {}, this);
        return player;
    }

    /** DISCONNECT fires and the player leaves. */
    public void quit(class_3222 player) {
        if (player.removed) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        player.removed = true;
        playerList.players.remove(player.method_5667());
        print(player.name, "left", "");
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        serverThread.shutdown();
    }

    public static void print(String player, String what, String text) {
        System.out.println("[" + player + "] " + what + ": " + text.replaceAll("§.", ""));
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.loadMods(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}));
        System.out.println("Server started. Commands: join NAME IP, quit NAME, stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            server.execute(() -> {
                try {
                    if (words[0].equals("join") && words.length == 3) {
                        server.join(words[1], words[2]);
                    } else if (words[0].equals("quit") && words.length == 2) {
                        server.playerList.players.values().stream().filter(p -> p.name.equals(words[1]))
                                .forEach(server::quit);
                    } else {
                        System.out.println("Commands: join NAME IP, quit NAME, stop");
                    }
                } catch (Exception e) {
                    System.out.println("Failed: " + e);
                }
            });
        }
        server.execute(server::stop);
        server.serverThread.awaitTermination(10, TimeUnit.SECONDS);
        System.exit(0);
    }
}
