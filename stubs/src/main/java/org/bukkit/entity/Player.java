// Stand-in for the Bukkit API: an online player; all that reaches them is printed with their name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final Set<String> permissions;
    private final Set<PotionEffectType> effects = new HashSet<>();
    private volatile boolean online = true;

    public Player(Server server, String name, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.permissions = permissions;
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public String getName() { return name; }

    @Override public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    /**
     * This stub counts only names in the given set, while Bukkit also grants permissions by their
     * defaults, such as to operators.
     */
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override public void sendMessage(String message) { show(message); }

    /**
     * This stub ignores fadeIn, stay and fadeOut, while Bukkit uses them as the title's timings in
     * ticks.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + title + " / " + subtitle);
    }

    public void resetTitle() { show("title reset"); }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.add(effect.getType());
        show("effect added: " + effect.getType().getName());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type)) show("effect removed: " + type.getName());
    }

    /** The player leaves with this message; the quit event fires. */
    public void kickPlayer(String message) {
        show("kicked: " + message);
        server.quit(name);
    }

    public void show(String text) { server.print("[" + name + "] " + text); }
}
