// Stand-in for a Paper server: loads one plug-in from its jar (or class folder), then takes typed
// lines, each handled on the ticking thread, until "stop". Tests drive it through the same handle().
//   join NAME [PERMISSION...] | quit NAME | NAME /COMMAND [ARGS...] | /COMMAND [ARGS...]
//   tab NAME /COMMAND [ARGS...] | bars | stop
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface implemented by the server software; this is a concrete class
 * holding all state and running its own tick loop.
 */
public class Server {
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
    }

    private final File workFolder;
    private final List<String> output = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final BanList banList = new BanList();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[console] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private JavaPlugin plugin;
    private volatile boolean running = true;

    public Server(File workFolder) {
        this.workFolder = workFolder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Server <plugin jar>");
            System.exit(2);
        }
        Server server = new Server(new File("."));
        server.load(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second: at most one typed line, then the tick's tasks.
        while (server.running) {
            long start = System.currentTimeMillis();
            String l = lines.poll();
            if (l != null) server.handle(l);
            if (server.running) server.tick(1);
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }

    /** Loads the plug-in that plugin.yml in the jar or folder names as main, and enables it. */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        description.getCommands().forEach((name, keys) -> commands.put(name,
                new PluginCommand(String.valueOf(keys == null ? "/" + name : keys.getOrDefault("usage", "/" + name)))));
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, loader, commands);
        print("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
    }

    /** Handles one typed line; a failure is printed and the server goes on. */
    public void handle(String line) {
        String[] w = line.trim().split(" +");
        try {
            if (w[0].isEmpty()) return;
            switch (w[0]) {
                case "join" -> join(w[1], new HashSet<>(Arrays.asList(w).subList(2, w.length)));
                case "quit" -> quit(w[1]);
                case "bars" -> bossBars.forEach(b -> print("[bossbar] " + b));
                case "stop" -> stop();
                case "tab" -> {
                    String typed = line.stripLeading().substring(4).stripLeading();
                    String name = typed.substring(0, typed.indexOf(' '));
                    CommandSender sender = name.equals("console") ? console : online.get(name.toLowerCase());
                    if (sender == null) print(name + " is not online");
                    else print("[" + name + "] tab: " + tab(sender, typed.substring(name.length() + 1).stripLeading()));
                }
                default -> {
                    if (w[0].startsWith("/")) {
                        dispatch(console, line.trim());
                        return;
                    }
                    Player p = online.get(w[0].toLowerCase());
                    if (p == null) {
                        print(w[0] + " is not online");
                        return;
                    }
                    String typed = line.trim().substring(w[0].length()).trim();
                    PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, typed);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) dispatch(p, typed);
                }
            }
        } catch (RuntimeException e) {
            print("Error on '" + line + "': " + e);
        }
    }

    private void dispatch(CommandSender sender, String typed) {
        String[] w = typed.substring(1).split(" +");
        PluginCommand cmd = commands.get(w[0].toLowerCase());
        if (cmd == null) sender.sendMessage("Unknown command: /" + w[0]);
        else cmd.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    private List<String> tab(CommandSender sender, String typed) {
        String[] w = typed.substring(1).split(" ", -1);
        PluginCommand cmd = commands.get(w[0].toLowerCase());
        return cmd == null ? List.of() : cmd.tabComplete(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    public void join(String name, Set<String> permissions) {
        BanList.Entry ban = banList.getBanEntry(name);
        if (ban != null) {
            print(name + " cannot join, banned: " + ban.reason());
            return;
        }
        if (online.containsKey(name.toLowerCase())) {
            print(name + " is already online");
            return;
        }
        Player p = new Player(this, name, permissions);
        online.put(name.toLowerCase(), p);
        knownNames.put(p.getUniqueId(), name);
        print(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    public void quit(String name) {
        Player p = online.get(name.toLowerCase());
        if (p == null) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(name.toLowerCase());
        p.setOnline(false);
        print(name + " left");
    }

    /** Disables the plug-in and ends the server. */
    public void stop() {
        if (plugin != null) plugin.onDisable();
        plugin = null;
        running = false;
        print("Server stopped");
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) scheduler.tick();
    }

    public synchronized void print(String text) {
        output.add(text);
        System.out.println(text);
    }

    /** Everything printed so far, oldest first. */
    public synchronized List<String> output() { return new ArrayList<>(output); }

    public File getWorkFolder() { return workFolder; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    /**
     * The type argument is ignored and one name list is returned, unlike Bukkit, which keeps
     * separate name and IP ban lists.
     */
    public BanList getBanList(BanList.Type type) { return banList; }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    /**
     * Only an exact, case-insensitive name matches, whereas Bukkit's server also accepts a unique
     * name prefix of an online player.
     */
    public Player getPlayer(String name) { return online.get(name.toLowerCase()); }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player itself, else an offline one under the name given. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayer(name);
        return p != null ? p : new Offline(Player.offlineId(name), name);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id, knownNames.get(id));
    }

    /**
     * The style is dropped; Bukkit's boss bar keeps and reports its style.
     */
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color);
        bossBars.add(bar);
        return bar;
    }
}
