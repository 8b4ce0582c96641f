package ua.prilalia.faircheck.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import ua.prilalia.faircheck.FairCheckPlugin;
import ua.prilalia.faircheck.check.CheckManager;

/**
 * Gives a rejoining player on a check the boss bar and blindness back, detaches the bar on quit,
 * and while the check is pending lets no command through but /discord.
 */
public class CheckListener implements Listener {

    private final FairCheckPlugin plugin;

    public CheckListener(FairCheckPlugin plugin) {
        this.plugin = plugin;
    }

    private CheckManager manager() { return plugin.getCheckManager(); }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        manager().handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        manager().handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!manager().isUnderRestriction(event.getPlayer().getUniqueId())) return;
        String cmd = event.getMessage().split(" ")[0];
        if (cmd.equalsIgnoreCase("/discord")) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(plugin.msg("commandBlocked"));
    }
}
