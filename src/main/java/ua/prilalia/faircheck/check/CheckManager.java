/*
 * Runs moderator-started checks of players: each check lives in an ActiveCheck keyed by the
 * target's UUID, with a countdown that bans the target when it runs out unless the check was
 * paused, released or ended first. startCheck stores the check, writes a START history line,
 * schedules the expiry task, shows a boss bar refreshed every second and blinds the target. pause
 * and resume move the deadline, and transfer changes the leading moderator. release, ban and
 * confess end the check, cancel its tasks, write an END line and drop the entry one tick later.
 * Staff messages reach online holders of faircheck.use and the server log, and getHistory reads
 * back the tab-separated history file.
 */
package ua.prilalia.faircheck.check;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import ua.prilalia.faircheck.FairCheckPlugin;

public class CheckManager {
    private final FairCheckPlugin plugin;
    /**
     * Active checks keyed by target UUID. Entries stay here after an outcome is set, until the
     * one-tick delayed removal in release or doBan, so callers must test the status and not just
     * presence.
     */
    private final Map<UUID, ActiveCheck> checks = new ConcurrentHashMap<>();
    /**
     * One pending expiry task per target. cancelTimer removes and cancels it, and
     * scheduleExpiration replaces it.
     */
    private final Map<UUID, BukkitTask> timers = new ConcurrentHashMap<>();
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    /**
     * Repeating one-second refresh task per bar. Its presence keeps createOrUpdateBossBar from
     * starting a second task for the same target.
     */
    private final Map<UUID, BukkitTask> barUpdates = new ConcurrentHashMap<>();
    // Current check id per target while pending
    private final Map<UUID, String> currentCheckIds = new ConcurrentHashMap<>();

    public CheckManager(FairCheckPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isChecked(UUID uuid) {
        // True only while the check is PENDING; ended checks still waiting for removal count as
        // not checked.
        ActiveCheck ac = checks.get(uuid);
        return ac != null && ac.getStatus() == ActiveCheck.Status.PENDING;
    }

    /**
     * Возвращает true, если у игрока есть проверка в статусе ожидания (в том числе на паузе).
     */
    public boolean isUnderRestriction(UUID uuid) {
        // Paused checks keep the PENDING status, so they pass here; only the status is consulted.
        ActiveCheck ac = checks.get(uuid);
        if (ac == null) return false;
        if (ac.getStatus() != ActiveCheck.Status.PENDING) return false;
        return true;
    }

    public ActiveCheck get(UUID target) {
        return checks.get(target);
    }

    public Collection<ActiveCheck> getAll() {
        // Read-only live view over the map values, so later changes to checks show through it.
        return Collections.unmodifiableCollection(checks.values());
    }

    public String getDiscordContact() {
        // Falls back to "&f-" when the key is missing; the value is colour-translated before it is
        // returned.
        return FairCheckPlugin.color(plugin.getConfig().getString("discordContact", "&f-"));
    }

    public void setDiscordContact(String value) {
        plugin.getConfig().set("discordContact", value);
        plugin.saveConfig();
    }

    public int getDefaultMinutes() {
        // Values below 1, including a configured 0 or a negative number, are raised to one minute.
        return Math.max(1, plugin.getConfig().getInt("timeToProvideDiscordMinutes", 10));
    }

    public void setDefaultMinutes(int minutes) {
        // Stores the raw value; the floor of 1 is applied only when getDefaultMinutes reads it
        // back.
        plugin.getConfig().set("timeToProvideDiscordMinutes", minutes);
        plugin.saveConfig();
    }

    public boolean startCheck(Player moderator, Player target, String reason) {
        // Self-checks, bypass holders and targets with a PENDING check are refused with false and
        // no side effects; otherwise every step below runs and true is returned.
        if (moderator.getUniqueId().equals(target.getUniqueId())) return false;
        if (target.hasPermission("faircheck.bypass")) return false;
        if (isChecked(target.getUniqueId())) return false;

        int minutes = getDefaultMinutes();
        long now = System.currentTimeMillis();
        // The long literal makes the product long, e.g. 10 minutes gives now + 600000 ms.
        long deadline = now + minutes * 60_000L;

        ActiveCheck ac = new ActiveCheck(target.getUniqueId(), moderator.getUniqueId(), now, deadline, reason);
        // The entry must exist before scheduleExpiration runs, because that method returns early
        // when it finds no check.
        checks.put(target.getUniqueId(), ac);

        // create check id and write history START
        String checkId = UUID.randomUUID().toString();
        // The id is stored before the START line so later TRANSFER and END lines for this check
        // reuse it.
        currentCheckIds.put(target.getUniqueId(), checkId);
        writeHistoryStart(ac, moderator.getName(), target.getName(), reason, minutes, checkId);

        // schedule expiration
        scheduleExpiration(target.getUniqueId());

        // BossBar — скрывается только когда проверка снята
        createOrUpdateBossBar(target, ac);

        // Staff message
        String staffMsg = plugin.msg("startStaff")
                .replace("{moderator}", moderator.getName())
                .replace("{player}", target.getName())
                .replace("{reason}", reason)
                .replace("{minutes}", String.valueOf(minutes));
        broadcastToStaff(staffMsg);

        // Target message lines from config
        List<String> lines = plugin.getConfig().getStringList("messages.startTarget");
        // The contact is already colour-translated; each line is translated again after the prefix
        // and placeholders are joined.
        String discordInfo = getDiscordContact();
        // Each configured line gets the prefix and its placeholders filled in; an empty or missing
        // list sends nothing.
        for (String l : lines) {
            target.sendMessage(FairCheckPlugin.color(plugin.getConfig().getString("messages.prefix", "")
                    + l.replace("{moderator}", moderator.getName())
                    .replace("{reason}", reason)
                    .replace("{minutes}", String.valueOf(minutes))
                    .replace("{discord}", discordInfo)));
        }

        // Ослепление на весь период проверки
        applyCheckScreen(target);
        return true;
    }

    /**
     * Any older expiry task is cancelled first, so a target never has two. Paused checks get no
     * task; resume calls this again after moving the deadline.
     */
    private void scheduleExpiration(UUID targetId) {
        // cancel existing
        cancelTimer(targetId);
        ActiveCheck active = checks.get(targetId);
        if (active == null) return;

        if (active.isPaused()) return; // не ставим таймер в паузе

        // Milliseconds become ticks at 50 ms per tick, floored at one tick. For example, 600000 ms
        // left gives 12000 ticks, and a deadline already passed fires on the next tick.
        long delayTicks = Math.max(1, (active.getDeadlineMillis() - System.currentTimeMillis()) / 50);

        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                ActiveCheck ac = checks.get(targetId);
                // State is read again when the task fires, because the check may have ended, been
                // paused or been replaced in the meantime.
                if (ac == null || ac.getStatus() != ActiveCheck.Status.PENDING || ac.isPaused()) return;

                OfflinePlayer off = Bukkit.getOfflinePlayer(targetId);
                // Uses the system ban path, which skips the leading-moderator rule and marks the
                // check BANNED.
                ban(off, false); // единый авто-бан
            }
        }.runTaskLater(plugin, delayTicks);
        timers.put(targetId, task);
    }

    /**
     * Reuses the target's bar when one exists, so a rejoin re-adds the player to the same bar. The
     * refresh task starts at once and repeats every 20 ticks, recomputing title, progress and
     * colour. It removes the bar and cancels itself once the check is gone or no longer PENDING.
     */
    private void createOrUpdateBossBar(Player target, ActiveCheck ac) {
        BossBar bar = bars.get(ac.getTarget());
        if (bar == null) {
            String title = getBossBarTitle(ac);
            bar = Bukkit.createBossBar(title, BarColor.RED, BarStyle.SOLID);
            bars.put(ac.getTarget(), bar);
        }
        // Keeps the player from being added twice when this is reached again from handleJoin.
        if (!bar.getPlayers().contains(target)) bar.addPlayer(target);
        bar.setVisible(true);

        // update task
        if (!barUpdates.containsKey(ac.getTarget())) {
            BukkitTask upd = new BukkitRunnable() {
                @Override
                public void run() {
                    ActiveCheck current = checks.get(ac.getTarget());
                    if (current == null || current.getStatus() != ActiveCheck.Status.PENDING) {
                        removeBossBar(ac.getTarget());
                        cancel();
                        return;
                    }
                    BossBar b = bars.get(ac.getTarget());
                    if (b == null) return;
                    b.setTitle(getBossBarTitle(current));
                    // Progress is seconds left divided by the initial duration in seconds, clamped
                    // to 0..1; for example, 300 s left of 600 s gives 0.5. The total is floored at
                    // 1 so the division never uses zero.
                    double total = Math.max(1, current.getInitialDurationMillis() / 1000.0); // секунды
                    double left = current.getSecondsLeft();
                    double progress = Math.max(0.0, Math.min(1.0, left / total));
                    b.setProgress(progress);
                    // Yellow marks a paused check, so the colour follows pause and resume within
                    // one second even without the direct updates there.
                    b.setColor(current.isPaused() ? BarColor.YELLOW : BarColor.RED);
                }
            }.runTaskTimer(plugin, 0L, 20L);
            barUpdates.put(ac.getTarget(), upd);
        }
    }

    private String getBossBarTitle(ActiveCheck ac) {
        // Chooses the paused or running pattern, with a default when the key is missing, and fills
        // {time} with the seconds left as HH:MM:SS.
        String key = ac.isPaused() ? "messages.bossbar.paused" : "messages.bossbar.running";
        String pattern = plugin.getConfig().getString(key, "&cПроверка: осталось {time}");
        String time = formatTimeHMS(ac.getSecondsLeft());
        String prefix = plugin.getConfig().getString("messages.prefix", "");
        return FairCheckPlugin.color(prefix + pattern.replace("{time}", time));
    }

    private String formatTimeHMS(long seconds) {
        // Negative input shows as zero; for example, 3725 s gives 01:02:05. Hours do not wrap, so
        // 90000 s gives 25:00:00.
        long s = Math.max(0, seconds);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return String.format("%02d:%02d:%02d", h, m, sec);
    }

    private String formatHoursFromMinutes(long minutes) {
        // Whole hours print as an integer and others with at most one decimal; for example, 1440
        // gives "24" and 90 gives "1.5". The comma swap covers locales where DecimalFormat writes
        // a decimal comma.
        double hours = minutes / 60.0;
        DecimalFormat df = new DecimalFormat("#.#");
        String text = (minutes % 60 == 0) ? String.valueOf((int) (minutes / 60)) : df.format(hours);
        return text.replace(',', '.');
    }

    // -------- Pause / Resume / Transfer / Release ---------

    public boolean pause(OfflinePlayer target) {
        // Only a PENDING check that is not already paused can be paused. The remaining time is
        // frozen into pausedRemainingMillis, floored at 0, and the expiry task is cancelled; the
        // deadline itself stays unchanged until resume.
        ActiveCheck ac = checks.get(target.getUniqueId());
        if (ac == null || ac.getStatus() != ActiveCheck.Status.PENDING) return false;
        if (ac.isPaused()) return false;

        long now = System.currentTimeMillis();
        long remain = Math.max(0, ac.getDeadlineMillis() - now);
        ac.setPaused(true);
        ac.setPausedRemainingMillis(remain);

        // остановим основной таймер
        cancelTimer(target.getUniqueId());

        // сообщение персоналу
        String staff = plugin.getConfig().getString("messages.pausedStaff",
                "&eПроверка игрока {player} поставлена на паузу.")
                .replace("{player}", target.getName() == null ? "Игрок" : target.getName());
        broadcastToStaff(FairCheckPlugin.color(plugin.getConfig().getString("messages.prefix", "") + staff));

        // сообщение игроку (если онлайн)
        if (target.isOnline()) {
            ((Player) target).sendMessage(FairCheckPlugin.color(plugin.getConfig().getString("messages.prefix", "")
                    + plugin.getConfig().getString("messages.pausedTarget",
                    "&eПроверка поставлена на паузу. Ожидайте дальнейших указаний.")));
        }

        // обновим боссбар цвет/тайтл
        BossBar b = bars.get(target.getUniqueId());
        // Recolours the bar at once instead of waiting up to a second for the refresh task.
        if (b != null) {
            b.setColor(BarColor.YELLOW);
            b.setTitle(getBossBarTitle(ac));
        }
        return true;
    }

    public boolean resume(OfflinePlayer target) {
        // Only a paused PENDING check can be resumed. The deadline becomes now plus the frozen
        // remainder, at least 1 ms, so paused time is not counted; for example, 120000 ms frozen
        // and resumed at time T gives T + 120000. The flag must be cleared before
        // scheduleExpiration, which schedules nothing while paused.
        ActiveCheck ac = checks.get(target.getUniqueId());
        if (ac == null || ac.getStatus() != ActiveCheck.Status.PENDING) return false;
        if (!ac.isPaused()) return false;

        long now = System.currentTimeMillis();
        long remain = Math.max(1, ac.getPausedRemainingMillis());
        ac.setDeadlineMillis(now + remain);
        ac.setPaused(false);

        // staff msg
        String staff = plugin.getConfig().getString("messages.resumedStaff",
                "&aПроверка игрока {player} возобновлена.")
                .replace("{player}", target.getName() == null ? "Игрок" : target.getName());
        broadcastToStaff(FairCheckPlugin.color(plugin.getConfig().getString("messages.prefix", "") + staff));

        if (target.isOnline()) {
            ((Player) target).sendMessage(FairCheckPlugin.color(plugin.getConfig().getString("messages.prefix", "")
                    + plugin.getConfig().getString("messages.resumedTarget",
                    "&aПроверка возобновлена. Время снова пошло.")));
        }

        // перезапланировать
        scheduleExpiration(target.getUniqueId());

        // обновим боссбар цвет/тайтл
        BossBar b = bars.get(target.getUniqueId());
        if (b != null) {
            b.setColor(BarColor.RED);
            b.setTitle(getBossBarTitle(ac));
        }
        return true;
    }

    public boolean transfer(OfflinePlayer target, Player newModerator) {
        // Needs a PENDING check and an online new moderator with faircheck.use who differs from
        // the current one; any other case returns false without changes.
        ActiveCheck ac = checks.get(target.getUniqueId());
        if (ac == null || ac.getStatus() != ActiveCheck.Status.PENDING) return false;
        if (newModerator == null || !newModerator.isOnline() || !newModerator.hasPermission("faircheck.use")) return false;

        // Read before setModerator so the TRANSFER line can name the previous moderator.
        UUID oldMod = ac.getModerator();
        if (oldMod != null && oldMod.equals(newModerator.getUniqueId())) return false;

        ac.setModerator(newModerator.getUniqueId());

        // An offline player may have no stored name, so messages use a generic word instead.
        String playerName = target.getName() == null ? "Игрок" : target.getName();

        // объявление персоналу (чат+лог)
        broadcastToStaff(plugin.getConfig().getString("messages.prefix", "") +
                FairCheckPlugin.color("&eПроверка игрока &f" + playerName + " &eпередана модератору &f" + newModerator.getName() + "&e."));

        // сообщение игроку (если онлайн)
        if (target.isOnline()) {
            ((Player) target).sendMessage(FairCheckPlugin.color(plugin.getConfig().getString("messages.prefix", "")
                    + "&7Вашу проверку теперь ведёт &f" + newModerator.getName()));
        }

        // история
        String checkId = currentCheckIds.get(target.getUniqueId());
        writeHistoryTransfer(ac, oldMod, newModerator.getUniqueId(), newModerator.getName(), checkId);
        return true;
    }

    public boolean release(Player moderator, OfflinePlayer target) {
        // Only the leading moderator may release. A null moderator argument, or a check with no
        // recorded moderator, skips that rule.
        ActiveCheck ac = checks.get(target.getUniqueId());
        if (ac == null || ac.getStatus() != ActiveCheck.Status.PENDING) return false;

        if (moderator != null && ac.getModerator() != null && !ac.getModerator().equals(moderator.getUniqueId())) {
            return false; // только ведущий модератор может снять
        }

        // The status is set before the tasks are cancelled, so a refresh or expiry run that still
        // fires sees a check that is no longer PENDING.
        ac.setStatus(ActiveCheck.Status.RELEASED);
        cancelTimer(target.getUniqueId());
        removeBossBar(target.getUniqueId());

        if (target.isOnline()) {
            // Blindness and the title are cleared only for online targets; handleJoin reapplies
            // them only while the check is PENDING.
            clearCheckScreen((Player) target);
        }
        String staffMsg = plugin.msg("releasedStaff")
                .replace("{player}", target.getName() == null ? "Игрок" : target.getName());
        broadcastToStaff(staffMsg);

        if (target.isOnline()) {
            Player p = (Player) target;
            p.sendMessage(plugin.msg("releasedPlayer"));
        }
        // history end: RELEASED
        String checkId = currentCheckIds.get(target.getUniqueId());
        writeHistoryEnd(ac, "RELEASED", checkId);
        // Removal waits one tick; during that tick get() still returns the ended check with its
        // final status.
        Bukkit.getScheduler().runTaskLater(plugin, () -> { checks.remove(target.getUniqueId()); currentCheckIds.remove(target.getUniqueId()); }, 1L);
        return true;
    }

    // -------- Ban / Confess ---------

    public boolean ban(OfflinePlayer target, boolean confess) {
        // Entry point for expiry and for confess without an executor; it skips the
        // leading-moderator rule.
        return doBan(target, confess, true, null);
    }

    public boolean ban(OfflinePlayer target, boolean confess, Player executor) {
        // Manual path; the executor must be the leading moderator when the target has a PENDING
        // check.
        return doBan(target, confess, false, executor);
    }

    private boolean doBan(OfflinePlayer target, boolean confess, boolean system, Player executor) {
        // A player with no active check can still be banned here. In that case only the ban,
        // messages and kick happen, and no history line is written.
        ActiveCheck ac = checks.get(target.getUniqueId());
        // Во время проверки банить вручную может только ведущий модератор
        if (!system && ac != null && ac.getStatus() == ActiveCheck.Status.PENDING) {
            if (executor == null) return false;
            if (ac.getModerator() != null && !ac.getModerator().equals(executor.getUniqueId())) return false;
        }
        // Defaults are 720 minutes (12 h) for a confession and 1440 minutes (24 h) otherwise.
        long minutes = confess ? plugin.getConfig().getLong("ban.confessMinutes", 720)
                : plugin.getConfig().getLong("ban.defaultMinutes", 1440);
        String reason = confess ? plugin.getConfig().getString("ban.reasonConfess", "Признание в использовании запрещённого ПО (сокращённый бан)")
                : plugin.getConfig().getString("ban.reasonDefault", "Отказ от проверки / подозрение на читы");

        if (ac != null && ac.getStatus() == ActiveCheck.Status.PENDING) {
            ac.setStatus(confess ? ActiveCheck.Status.CONFESSED : ActiveCheck.Status.BANNED);
            cancelTimer(target.getUniqueId());
            removeBossBar(target.getUniqueId());
        }

        Calendar cal = Calendar.getInstance();
        // The long minutes is cast to int for Calendar.add; the expiry is the current local time
        // plus that many minutes.
        cal.add(Calendar.MINUTE, (int) minutes);
        Date expires = cal.getTime();
        // Adds a name ban, keyed by the UUID string when the player has no stored name, with
        // "FairCheck" as the source.
        Bukkit.getBanList(BanList.Type.NAME).addBan(target.getName() == null ? target.getUniqueId().toString() : target.getName(), reason, expires, "FairCheck");

        String hoursText = formatHoursFromMinutes(minutes);

        String staffMsg = (confess ? plugin.msg("confessStaff") : plugin.msg("banStaff"))
                .replace("{player}", target.getName() == null ? "Игрок" : target.getName())
                .replace("{minutes}", String.valueOf(minutes))
                .replace("{hours}", hoursText)
                .replace("{reason}", reason);
        broadcastToStaff(staffMsg);

        if (target.isOnline()) {
            Player p = (Player) target;
            // Screen effects are cleared before the kick, while the player is still online.
            clearCheckScreen(p);
            p.kickPlayer(FairCheckPlugin.color(plugin.getConfig().getString("messages.banPlayerKick", "")
                    .replace("{minutes}", String.valueOf(minutes))
                    .replace("{hours}", hoursText)
                    .replace("{reason}", reason)));
        }
        // history end
        if (ac != null) {
            // The id is read before the delayed removal below clears it.
            String checkId = currentCheckIds.get(target.getUniqueId());
            writeHistoryEnd(ac, confess ? "CONFESSED" : "BANNED", checkId);
        }
        if (ac != null) {
            // cleanup after snapshot written
            Bukkit.getScheduler().runTaskLater(plugin, () -> { checks.remove(target.getUniqueId()); currentCheckIds.remove(target.getUniqueId()); }, 1L);
        }
        return true;
    }

    // -------- Discord ---------

    public boolean submitDiscord(Player player, String discord) {
        ActiveCheck ac = checks.get(player.getUniqueId());
        if (ac == null || ac.getStatus() != ActiveCheck.Status.PENDING) return false;
        ac.setProvidedDiscord(discord);

        String staffMsg = plugin.msg("submittedDiscordStaff")
                .replace("{player}", player.getName())
                .replace("{discord}", discord);
        broadcastToStaff(staffMsg);

        player.sendMessage(plugin.msg("submittedDiscordPlayer").replace("{discord}", discord));
        return true;
    }

    // -------- Признание (алиасы) ---------

    public boolean confess(OfflinePlayer target, Player executor) {
        return ban(target, true, executor);
    }

    public boolean confess(OfflinePlayer target) {
        return ban(target, true);
    }

    // -------- Удаляем таймер и boss bar ---------

    public void cancelTimer(UUID uuid) {
        // Removing before cancelling means a second call for the same UUID does nothing.
        BukkitTask t = timers.remove(uuid);
        if (t != null) t.cancel();
    }
    private void cancelBarUpdate(UUID uuid) {
        BukkitTask t = barUpdates.remove(uuid);
        if (t != null) t.cancel();
    }
    private void removeBossBar(UUID uuid) {
        // Stops the refresh task first, then detaches viewers while iterating a copy of the player
        // list, so removal does not change the list being walked.
        cancelBarUpdate(uuid);
        BossBar bar = bars.remove(uuid);
        if (bar != null) {
            for (Player p : new ArrayList<>(bar.getPlayers())) bar.removePlayer(p);
            bar.setVisible(false);
        }
    }

    private void applyCheckScreen(Player player) {
        try {
            // Integer.MAX_VALUE ticks keeps the blindness until it is removed; amplifier 1 is
            // level II. The six-argument constructor with the icon flag is tried first, and the
            // five-argument one is used if that call throws.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false, false));
        } catch (Throwable t) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        }
        String title = "Вы вызваны на проверку";
        String subtitle = "Следуйте указаниям в чате";
        // Fade in over 10 ticks, stay for 72000 ticks (one hour at 20 ticks per second), fade out
        // over 10 ticks.
        player.sendTitle(title, subtitle, 10, 72000, 10);
    }

    private void clearCheckScreen(Player player) {
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        // If resetTitle throws, an empty title shown for one tick replaces the current one.
        try { player.resetTitle(); } catch (Throwable t) { player.sendTitle("", "", 0, 1, 0); }
    }

    public void handleJoin(Player p) {
        // Restores the bar and blindness for a target who rejoins with a PENDING check, paused or
        // not; the expiry task is not tied to the player being online.
        ActiveCheck ac = checks.get(p.getUniqueId());
        if (ac != null && ac.getStatus() == ActiveCheck.Status.PENDING) {
            createOrUpdateBossBar(p, ac);
            applyCheckScreen(p);
        }
    }
    public void handleQuit(Player p) {
        // Only detaches the player; the bar, its refresh task and the check remain until the check
        // ends.
        BossBar bar = bars.get(p.getUniqueId());
        if (bar != null) {
            bar.removePlayer(p);
        }
    }
    public String statusToText(ActiveCheck.Status st) {
        // PENDING also covers paused checks, since pausing does not change the status.
        switch (st) {
            case PENDING: return "Ожидание Discord";
            case RELEASED: return "Освобождён";
            case BANNED: return "Забанен";
            case CONFESSED: return "Признался";
            case EXPIRED: return "Время истекло";
            default: return st.name();
        }
    }
    public void broadcastToStaff(String message) {
        // The message is colour-translated once, sent to each online holder of faircheck.use, and
        // logged with each section sign and the character after it removed, which strips colour
        // codes.
        String msg = FairCheckPlugin.color(message);
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("faircheck.use"))
                .forEach(p -> p.sendMessage(msg));
        plugin.getLogger().info(msg.replaceAll("§.", ""));
    }
    public List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).collect(Collectors.toList());
    }

    // =========================
    // History (plain text log)
    // Path: <plugin data folder>/history.log
    // Format: one line per event, tab-separated
    // START\t<ts>\t<player-uuid>\t<player-name>\t<mod-uuid>\t<mod-name>\t<minutes>\t<reason>\t<checkId>
    // TRANSFER\t<ts>\t<player-uuid>\t<player-name>\t<old-mod-uuid>\t<old-mod-name>\t<new-mod-uuid>\t<new-mod-name>\t<checkId>
    // END\t<ts>\t<player-uuid>\t<player-name>\t<mod-uuid>\t<mod-name>\t<RELEASED|BANNED|CONFESSED>\t<checkId>

    private File getHistoryFile() {
        // Creates the data folder when it is missing; a failed mkdirs is not reported.
        File dir = plugin.getDataFolder();
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "history.log");
    }

    /**
     * Synchronized, so lines written through this manager do not interleave. The file is opened in
     * append mode and closed for each line, written as UTF-8 with the platform line separator; a
     * write error is logged as a warning and the line is lost.
     */
    private synchronized void appendHistory(String line) {
        File f = getHistoryFile();
        try {
            if (!f.exists()) { f.getParentFile().mkdirs(); f.createNewFile(); }
        } catch (IOException ignored) {}
        try (OutputStream os = new FileOutputStream(f, true);
             OutputStreamWriter w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
             BufferedWriter bw = new BufferedWriter(w)) {
            bw.write(line);
            bw.newLine();
        } catch (IOException ex) {
            plugin.getLogger().warning("Не удалось записать в history.log: " + ex.getMessage());
        }
    }

    /**
     * Null becomes "-", and tabs and newlines become spaces, so each event stays on one line with
     * the field count that getHistory's split expects.
     */
    private String safe(String s) { if (s == null) return "-"; return s.replace("\t", " ").replace("\n", " "); }
    private long nowTs() { return System.currentTimeMillis(); }

    private void writeHistoryStart(ActiveCheck ac, String moderatorName, String playerName, String reason, int minutes, String checkId) {
        // Nine fields in the START layout; the moderator UUID comes from the check and both names
        // from the caller.
        String line = String.join("\t",
                "START",
                String.valueOf(nowTs()),
                ac.getTarget().toString(),
                safe(playerName),
                ac.getModerator() == null ? "-" : ac.getModerator().toString(),
                safe(moderatorName),
                String.valueOf(minutes),
                safe(reason),
                safe(checkId)
        );
        appendHistory(line);
    }

    private void writeHistoryEnd(ActiveCheck ac, String outcome, String checkId) {
        // Names are looked up again from the server's offline-player data when the check ends, and
        // are "-" when unknown.
        String playerName = Optional.ofNullable(Bukkit.getOfflinePlayer(ac.getTarget()).getName()).orElse("-");
        String modName = "-";
        if (ac.getModerator() != null) {
            OfflinePlayer off = Bukkit.getOfflinePlayer(ac.getModerator());
            modName = Optional.ofNullable(off.getName()).orElse("-");
        }
        String line = String.join("\t",
                "END",
                String.valueOf(nowTs()),
                ac.getTarget().toString(),
                safe(playerName),
                ac.getModerator() == null ? "-" : ac.getModerator().toString(),
                safe(modName),
                safe(outcome),
                safe(checkId)
        );
        appendHistory(line);
    }

    private void writeHistoryTransfer(ActiveCheck ac, UUID oldMod, UUID newMod, String newModName, String checkId) {
        String playerName = Optional.ofNullable(Bukkit.getOfflinePlayer(ac.getTarget()).getName()).orElse("-");
        // The old name is looked up from the UUID because only the UUID was kept on the check.
        String oldName = oldMod == null ? "-" : Optional.ofNullable(Bukkit.getOfflinePlayer(oldMod).getName()).orElse("-");
        String line = String.join("\t",
                "TRANSFER",
                String.valueOf(nowTs()),
                ac.getTarget().toString(),
                safe(playerName),
                oldMod == null ? "-" : oldMod.toString(),
                safe(oldName),
                newMod == null ? "-" : newMod.toString(),
                safe(newModName),
                safe(checkId)
        );
        appendHistory(line);
    }

    public int getDefaultHistoryCount() {
        // Floored at 1, with 5 as the default.
        return Math.max(1, plugin.getConfig().getInt("history.defaultCount", 5));
    }

    public List<String> getHistory(OfflinePlayer target, int count) {
        File f = getHistoryFile();
        if (!f.exists()) {
            return Collections.singletonList(FairCheckPlugin.color("&7История пуста."));
        }
        // Scans the whole file, keeping START fields and END outcomes for this player's UUID keyed
        // by check id, then lists the newest starts first. TRANSFER lines are skipped, so the
        // moderator shown is the one who started the check. A check with no END line gets a
        // placeholder outcome, and an END whose START is absent is not listed.
        String playerUuid = target.getUniqueId().toString();
        Map<String, Long> startTs = new HashMap<>();
        Map<String, String> startMod = new HashMap<>();
        Map<String, String> startReason = new HashMap<>();
        Map<String, String> outcome = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] p = line.split("\t");
                if (p.length < 1) continue;
                String type = p[0];
                if ("START".equals(type)) {
                    // A START line needs at least nine fields: id at index 8, moderator name at 5,
                    // reason at 7. A timestamp that does not parse becomes 0.
                    if (p.length >= 9 && playerUuid.equals(p[2])) {
                        String id = p[8];
                        long ts = 0L; try { ts = Long.parseLong(p[1]); } catch (NumberFormatException ignored) {}
                        startTs.put(id, ts);
                        startMod.put(id, p[5]);
                        startReason.put(id, p[7]);
                    }
                } else if ("END".equals(type)) {
                    // END keeps the outcome at index 6 and the id at index 7; a later END for the
                    // same id replaces an earlier one.
                    if (p.length >= 8 && playerUuid.equals(p[2])) {
                        String id = p[7];
                        outcome.put(id, p[6]);
                    }
                }
            }
        } catch (IOException ex) {
            return Collections.singletonList(FairCheckPlugin.color("&cОшибка чтения истории: " + ex.getMessage()));
        }

        // Собираем последние count (по времени старта DESC)
        List<String> ids = new ArrayList<>(startTs.keySet());
        // Sorts by start timestamp, newest first; for example, starts at 2000, 5000 and 3000 come
        // out as 5000, 3000, 2000.
        ids.sort((a,b) -> Long.compare(startTs.getOrDefault(b, 0L), startTs.getOrDefault(a, 0L)));
        // A count of zero or less makes the limit at most 0, so nothing is added and the not-found
        // line is returned.
        int limit = Math.min(count, ids.size());

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String prefix = plugin.getConfig().getString("messages.prefix", "");
        List<String> lines = new ArrayList<>();
        for (int i=0;i<limit;i++) {
            String id = ids.get(i);
            long ts = startTs.getOrDefault(id, 0L);
            // Formatted in the server's default time zone.
            String when = df.format(new Date(ts));
            String mod = Optional.ofNullable(startMod.get(id)).orElse("-");
            String reas = Optional.ofNullable(startReason.get(id)).orElse("-");
            String out = Optional.ofNullable(outcome.get(id)).orElse("&7н/д");
            lines.add(FairCheckPlugin.color(prefix + "&b" + when + " &7— мод: &f" + mod + " &7— причина: &f" + reas + " &7— итог: &f" + out));
        }
        if (lines.isEmpty()) {
            lines.add(FairCheckPlugin.color(prefix + "&7История не найдена."));
        }
        return lines;
    }

    public void shutdown() {
        // Cancels every expiry and refresh task, clears screen effects from online targets, then
        // hides and empties every bar before the maps are cleared. No END lines are written here,
        // so checks still pending at shutdown appear in getHistory without an outcome.
        timers.values().forEach(BukkitTask::cancel);
        timers.clear();
        barUpdates.values().forEach(BukkitTask::cancel);
        barUpdates.clear();
        // Iterates a copy of the values.
        for (ActiveCheck ac : new ArrayList<>(checks.values())) {
            Player p = Bukkit.getPlayer(ac.getTarget());
            if (p != null && p.isOnline()) {
                clearCheckScreen(p);
            }
        }
        for (BossBar bar : bars.values()) {
            for (Player p : new ArrayList<>(bar.getPlayers())) {
                bar.removePlayer(p);
            }
            bar.setVisible(false);
        }
        bars.clear();
        checks.clear();
    }
}
