package ua.prilalia.faircheck.command;

import static ua.prilalia.faircheck.FairCheckPlugin.color;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ua.prilalia.faircheck.FairCheckPlugin;

/**
 * /discord <текст>: the player on a check sends their Discord to the staff. Every branch returns
 * true and sends its own error, as CheckCommand does.
 */
public class DiscordCommand implements CommandExecutor {

    private final FairCheckPlugin plugin;

    public DiscordCommand(FairCheckPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(color("&cТолько игрок может отправить свой Discord."));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(color("&cИспользование: /" + label + " <ваш Discord>"));
            return true;
        }
        // The words are joined with single spaces, as in setdiscord.
        String discord = String.join(" ", args);
        if (!plugin.getCheckManager().submitDiscord((Player) sender, discord)) {
            sender.sendMessage(color("&cВы не находитесь на проверке."));
        }
        return true;
    }
}
