/*
 * Sets up the plugin on enable: it stores a static instance, writes the default config, builds the
 * CheckManager, binds the check and discord commands, and registers the CheckListener. On disable
 * it shuts the manager down. It also turns config message keys into chat text with ampersand
 * colour codes.
 */
package ua.prilalia.faircheck;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import ua.prilalia.faircheck.check.CheckManager;
import ua.prilalia.faircheck.command.CheckCommand;
import ua.prilalia.faircheck.command.DiscordCommand;
import ua.prilalia.faircheck.listener.CheckListener;

public class FairCheckPlugin extends JavaPlugin {

    /**
     * Set in onEnable, so getInstance returns null before enable runs.
     */
    private static FairCheckPlugin instance;
    private CheckManager checkManager;

    public static FairCheckPlugin getInstance() { return instance; }

    public CheckManager getCheckManager() { return checkManager; }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        checkManager = new CheckManager(this);

        // command
        PluginCommand checkCmd = getCommand("check");
        // getCommand returns null for a command not declared in plugin.yml, so binding is skipped
        // instead of throwing.
        if (checkCmd != null) {
            CheckCommand executor = new CheckCommand(this);
            checkCmd.setExecutor(executor);
            checkCmd.setTabCompleter(executor);
        }

        PluginCommand discordCmd = getCommand("discord");
        if (discordCmd != null) {
            discordCmd.setExecutor(new DiscordCommand(this));
        }

        // listeners
        getServer().getPluginManager().registerEvents(new CheckListener(this), this);

        getLogger().info("FairCheck включен. Версия " + getDescription().getVersion());
    }

    @Override
    public void onDisable() {
        // Null if onEnable failed before the manager was built.
        if (checkManager != null) checkManager.shutdown();
        getLogger().info("FairCheck выключен.");
    }

    public static String color(String input) {
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    public String msg(String key) {
        String prefix = getConfig().getString("messages.prefix", "");
        // A missing key yields a red placeholder naming it, e.g. key "foo" gives "&c[missing
        // message: foo]" after the prefix.
        String raw = getConfig().getString("messages." + key, "&c[missing message: " + key + "]");
        return color(prefix + raw);
    }

}
