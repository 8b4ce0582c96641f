/*
 * Handles the plugin's moderation command and its tab completion. The first argument selects a
 * keyword subcommand; any other word is treated as an online player's name, and a check on that
 * player is started. Most subcommands check the argument count, resolve the target with
 * Bukkit.getOfflinePlayer and call the CheckManager. Where the manager returns false, they report
 * the failure to the sender. Every branch returns true, so Bukkit never prints the plugin.yml
 * usage text. Messages are read from the live config on each call, so a reload changes later
 * output.
 */
package ua.prilalia.faircheck.command;

import static ua.prilalia.faircheck.FairCheckPlugin.color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import ua.prilalia.faircheck.FairCheckPlugin;
import ua.prilalia.faircheck.check.ActiveCheck;
import ua.prilalia.faircheck.check.CheckManager;

public class CheckCommand implements CommandExecutor, TabCompleter {

    private final FairCheckPlugin plugin;
    /**
     * Fetched once in the constructor and never refreshed, so this command must be built after the
     * plugin has created its check manager.
     */
    private final CheckManager manager;

    public CheckCommand(FairCheckPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getCheckManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // This runs before the help text and every subcommand, so a sender without the permission
        // sees nothing else.
        if (!sender.hasPermission("faircheck.use")) {
            sender.sendMessage(color("&cНедостаточно прав."));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercased so "PAUSE" matches "pause". Keywords are matched before the player branch, so
        // a player named "list" or "info" cannot be checked through this command.
        String sub = args[0].toLowerCase();

        switch (sub) {

            case "setdiscord": {
                if (args.length < 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " setdiscord <текст>"));
                    return true;
                }
                // Rejoins everything after the keyword with single spaces, so multi-word text
                // survives. For example, "setdiscord join &bus now" stores "join &bus now" with
                // its raw & codes, and only the confirmation echo is colorized.
                String value = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                manager.setDiscordContact(value);
                sender.sendMessage(plugin.msg("setDiscordOk").replace("{discord}", color(value)));
                return true;
            }

            case "settime": {
                // Exactly one value is allowed, so "settime 10 extra" shows the usage line instead
                // of ignoring the extra word.
                if (args.length != 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " settime <минуты>"));
                    return true;
                }
                try {
                    int minutes = Integer.parseInt(args[1]);
                    // Zero and negative values are sent into the same catch as text that is not a
                    // number, so "0", "-5", "abc" and a value past int range such as "99999999999"
                    // all get the same message.
                    if (minutes <= 0) throw new NumberFormatException();
                    manager.setDefaultMinutes(minutes);
                    sender.sendMessage(plugin.msg("setTimeOk").replace("{minutes}", String.valueOf(minutes)));
                } catch (NumberFormatException ex) {
                    sender.sendMessage(color("&cВведите положительное число минут."));
                }
                return true;
            }

            case "pause": {
                if (args.length < 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " pause <игрок>"));
                    return true;
                }
                // getOfflinePlayer by name returns an object even for a name the server has never
                // seen, so an unknown name reaches the manager and fails there rather than here.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                if (!manager.pause(target)) {
                    sender.sendMessage(color("&cНе удалось поставить на паузу (игрок не на проверке или уже на паузе)."));
                }
                return true;
            }

            case "resume": {
                if (args.length < 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " resume <игрок>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                if (!manager.resume(target)) {
                    sender.sendMessage(color("&cНе удалось возобновить (игрок не на проверке или не на паузе)."));
                }
                return true;
            }

            case "release": {
                if (args.length < 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " release <игрок>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                // The console passes null as the acting player, so release must accept a missing
                // executor; ban and confess below do the same.
                if (!manager.release(sender instanceof Player ? (Player) sender : null, target)) {
                    sender.sendMessage(color("&cНе удалось освободить. Игрок не на проверке?"));
                }
                return true;
            }

            case "ban": {
                if (args.length < 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " ban <игрок> [причина]"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                Player exec = sender instanceof Player ? (Player) sender : null;
                boolean ok = manager.ban(target, false, exec);
                if (!ok) {
                    sender.sendMessage(color("&cНе удалось забанить (вы не ведёте эту проверку)."));
                }
                return true;
            }

            case "confess": {
                if (args.length < 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " confess <игрок>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                Player exec = sender instanceof Player ? (Player) sender : null;
                boolean ok = manager.confess(target, exec);
                if (!ok) {
                    sender.sendMessage(color("&cНе удалось применить сокращённый бан (вы не ведёте эту проверку)."));
                }
                return true;
            }

            case "info": {
                if (args.length < 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " info <игрок>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                // Checks are looked up by UUID, so the name typed here only matters for resolving
                // that UUID.
                ActiveCheck ac = manager.get(target.getUniqueId());
                if (ac == null) {
                    sender.sendMessage(color("&eИгрок не находится на проверке."));
                    return true;
                }
                // Each configured line gets the prefix and placeholder substitution and is sent as
                // its own message. For example, the line "{player}: {left}s" with 90 seconds left
                // becomes "Steve: 90s".
                List<String> lines = plugin.getConfig().getStringList("messages.info");
                String moderatorName = "Модератор";
                // The moderator's name is shown only while they are online, because
                // Bukkit.getPlayer returns null for offline players. Otherwise the default word
                // stays.
                if (ac.getModerator() != null) {
                    Player mod = Bukkit.getPlayer(ac.getModerator());
                    moderatorName = mod != null ? mod.getName() : "Модератор";
                }
                for (String l : lines) {
                    // The prefix is prepended before color() runs, so & codes in both the prefix
                    // and the line are translated together.
                    sender.sendMessage(color(plugin.getConfig().getString("messages.prefix", "") + l
                            .replace("{player}", target.getName() == null ? "Игрок" : target.getName())
                            .replace("{moderator}", moderatorName)
                            .replace("{status}", manager.statusToText(ac.getStatus()))
                            .replace("{left}", String.valueOf(ac.getSecondsLeft()))
                            .replace("{reason}", ac.getReason())
                            .replace("{discord}", ac.getProvidedDiscord())));
                }
                return true;
            }

            case "reload": {
                // Reloads the config file. Because messages are read through getConfig at use
                // time, info, list and help pick up new text at once.
                plugin.reloadConfig();
                sender.sendMessage(plugin.msg("reloaded"));
                return true;
            }

            case "list": {
                String p = plugin.getConfig().getString("messages.prefix", "");
                // Only PENDING checks are listed. Paused is a separate flag, so a paused check
                // that is still pending appears with a pause marker.
                Collection<ActiveCheck> all = manager.getAll().stream()
                        .filter(ac -> ac.getStatus() == ActiveCheck.Status.PENDING)
                        .collect(Collectors.toList());
                if (all.isEmpty()) {
                    sender.sendMessage(color(p + "&7Активных проверок нет."));
                    return true;
                }
                sender.sendMessage(color(p + "&bСписок активных проверок:"));
                for (ActiveCheck ac : all) {
                    // getName can be null for a UUID the server has no name for, so the UUID
                    // string is shown instead. A missing moderator name falls back to "-".
                    String playerName = Bukkit.getOfflinePlayer(ac.getTarget()).getName();
                    String modName = ac.getModerator() == null ? "-" : Bukkit.getOfflinePlayer(ac.getModerator()).getName();
                    sender.sendMessage(color(p + "&7- &f" + (playerName == null ? ac.getTarget().toString() : playerName) +
                            " &7(мод: &f" + (modName == null ? "-" : modName) + "&7, осталось: &f" + ac.getSecondsLeft() + "с" +
                            (ac.isPaused() ? "&7, статус: &eпауза" : "") + "&7)"));
                }
                return true;
            }

            case "history": {
                if (args.length < 2) {
                    sender.sendMessage(color("&cИспользование: /" + label + " history <игрок>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                // The number of history entries comes from the manager's default; the command
                // takes no count argument.
                int n = manager.getDefaultHistoryCount();
                List<String> lines = manager.getHistory(target, n);
                // Lines are sent exactly as the manager returns them, with no color() pass here.
                for (String l : lines) sender.sendMessage(l);
                return true;
            }

            case "transfer": {
                if (args.length < 3) {
                    sender.sendMessage(color("&cИспользование: /" + label + " transfer <игрок> <модер>"));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                // The new moderator must be online, because Bukkit.getPlayer finds only online
                // players. The target, by contrast, is resolved as an offline player.
                Player newMod = Bukkit.getPlayer(args[2]);
                if (newMod == null) {
                    sender.sendMessage(color("&cУказанный модератор офлайн."));
                    return true;
                }
                boolean ok = manager.transfer(target, newMod);
                if (!ok) {
                    sender.sendMessage(color("&cНе удалось передать проверку (проверьте, что игрок на проверке и модератор онлайн с правами)."));
                }
                return true;
            }

            default: {
                // <player> [reason...]: start a check
                Player target = Bukkit.getPlayer(args[0]);
                // The target must be online before the sender type is checked, so the console gets
                // the no-such-player message for an offline name first.
                if (target == null) {
                    sender.sendMessage(plugin.msg("noSuchPlayer"));
                    return true;
                }

                if (!(sender instanceof Player)) {
                    sender.sendMessage(color("&cТолько игрок может начинать проверку."));
                    return true;
                }
                Player mod = (Player) sender;

                // The guards run in a fixed order: self-check, then bypass permission, then an
                // existing check. Each one stops before startCheck is reached.
                if (mod.getUniqueId().equals(target.getUniqueId())) {
                    sender.sendMessage(plugin.msg("selfCheck"));
                    return true;
                }

                if (target.hasPermission("faircheck.bypass")) {
                    sender.sendMessage(plugin.msg("cannotCheck"));
                    return true;
                }

                if (manager.isChecked(target.getUniqueId())) {
                    sender.sendMessage(plugin.msg("alreadyChecked"));
                    return true;
                }

                // With no words after the name, a fixed default reason is used. Otherwise all the
                // remaining words are joined with spaces.
                String reason = args.length >= 2 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Подозрение на читы";
                boolean ok = manager.startCheck(mod, target, reason);
                if (!ok) sender.sendMessage(color("&cНе удалось начать проверку."));
                return true;
            }
        }
    }

    /**
     * Reads the prefix on every call and builds each line with the label the sender typed, so an
     * alias appears in the help as used.
     */
    private void sendHelp(CommandSender sender, String label) {
        String p = plugin.getConfig().getString("messages.prefix", "");
        sender.sendMessage(color(p + "&b/" + label + " <игрок> [причина] &7- вызвать на проверку"));
        sender.sendMessage(color(p + "&b/" + label + " list &7- список активных проверок"));
        sender.sendMessage(color(p + "&b/" + label + " history <игрок> &7- последние проверки игрока"));
        sender.sendMessage(color(p + "&b/" + label + " transfer <игрок> <модер> &7- передать проверку модератору"));
        sender.sendMessage(color(p + "&b/" + label + " setdiscord <текст> &7- задать Discord проверки"));
        sender.sendMessage(color(p + "&b/" + label + " settime <минуты> &7- задать время ожидания"));
        sender.sendMessage(color(p + "&b/" + label + " pause <игрок> &7- поставить проверку на паузу"));
        sender.sendMessage(color(p + "&b/" + label + " resume <игрок> &7- возобновить проверку"));
        sender.sendMessage(color(p + "&b/" + label + " release <игрок> &7- отпустить с проверки"));
        sender.sendMessage(color(p + "&b/" + label + " ban <игрок> &7- забанить (полный срок)"));
        sender.sendMessage(color(p + "&b/" + label + " confess <игрок> &7- признание (сокр. срок)"));
        sender.sendMessage(color(p + "&b/" + label + " info <игрок> &7- информация по проверке"));
        sender.sendMessage(color(p + "&b/" + label + " reload &7- перезагрузить конфиг"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list is returned rather than null, because null would make Bukkit fall back to
        // suggesting online player names.
        if (!sender.hasPermission("faircheck.use")) return new ArrayList<>();

        if (args.length == 1) {
            List<String> base = new ArrayList<>();
            // Keywords and online player names are offered together, because the first argument
            // can be either one.
            base.addAll(Arrays.asList("setdiscord","settime","pause","resume","release","ban","confess","info","reload","list","history","transfer"));
            // Добавляем имена онлайн-игроков
            base.addAll(manager.onlinePlayerNames());
            return filter(base, args[0]);
        }
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "pause":
                case "resume":
                case "release":
                case "ban":
                case "confess":
                case "info":
                case "history":
                case "transfer":
                    // Every player-taking subcommand suggests online names. transfer also takes
                    // offline targets at execution, but only online ones are offered here.
                    return filter(manager.onlinePlayerNames(), args[1]);
                case "settime":
                    // A fixed list is returned without prefix filtering, so typing "3" still shows
                    // all five values.
                    return Arrays.asList("5","10","15","30","60");
            }
        }
        if (args.length == 3) {
            switch (args[0].toLowerCase()) {
                case "transfer":
                    // предложим онлайн-игроков с правом faircheck.use
                    List<String> staff = Bukkit.getOnlinePlayers().stream()
                            .filter(p -> p.hasPermission("faircheck.use"))
                            .map(OfflinePlayer::getName).collect(Collectors.toList());
                    // Offers only online players with the use permission for the new-moderator
                    // slot. Any other third-argument case falls through to the empty list.
                    return filter(staff, args[2]);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Matches by case-insensitive prefix but keeps each suggestion's original casing, so "Pa"
     * matches "pause" and "Paul". An empty token matches every entry.
     */
    private List<String> filter(List<String> src, String token) {
        String t = token.toLowerCase();
        List<String> out = new ArrayList<>();
        for (String s : src) if (s.toLowerCase().startsWith(t)) out.add(s);
        return out;
    }
}
