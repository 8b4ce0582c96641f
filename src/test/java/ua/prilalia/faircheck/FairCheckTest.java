/*
 * Runs the FairCheck plug-in end to end inside the org.bukkit.Server harness: each test types
 * lines as the console or as named players, advances scheduler ticks, then checks the printed
 * output, the ban list and the files under plugins/FairCheck. The helpers share the mark index, so
 * each call returns only the output its own lines or ticks produced. The timing tests treat a
 * minute as 1,200 ticks: a ten-minute check ends after 12,000 running ticks.
 */
package ua.prilalia.faircheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server: typed lines in, what was printed out. */
class FairCheckTest {

    /**
     * A fresh empty folder per test, so config.yml and history.log start from what the plug-in
     * writes itself.
     */
    @TempDir
    Path dir;
    private Server server;
    /**
     * Index into the server's output list up to which out() has already returned text; it only
     * moves forward.
     */
    private int mark;

    @BeforeEach
    void start() throws Exception {
        // Constructing the server also registers it as the static Bukkit server, so
        // Bukkit.getBanList and Bukkit.getPlayer below reach this instance; load then enables the
        // plug-in from the compiled classes folder, which must already be built.
        server = new Server(dir.toFile());
        server.load(new File("target/classes"));
    }

    /** What was printed since the last call, colour codes stripped. */
    private String out() {
        List<String> all = server.output();
        // The pattern removes each section sign with the one code character after it, so '§cТекст'
        // is compared as 'Текст'.
        String s = String.join("\n", all.subList(mark, all.size())).replaceAll("§.", "");
        mark = all.size();
        return s;
    }

    private String type(String... lines) {
        // Skips anything printed earlier, such as output from ticks, so the result holds only what
        // these lines caused.
        out();
        for (String l : lines) server.handle(l);
        return out();
    }

    private String tick(long ticks) {
        out();
        // Runs that many scheduler ticks in a row with no wall-clock delay, returning what the
        // tasks printed.
        server.tick(ticks);
        return out();
    }

    private String file(String name) throws IOException {
        Path p = dir.resolve("plugins/FairCheck/" + name);
        // A missing file reads as empty, so the contains and matches checks fail with false
        // instead of throwing.
        return Files.exists(p) ? Files.readString(p) : "";
    }

    private BanList.Entry ban(String name) {
        // Null when the name has no ban or the ban has expired, because the harness ban list
        // leaves inactive entries out of lookups.
        return Bukkit.getBanList(BanList.Type.NAME).getBanEntry(name);
    }

    /** Mod (staff) and Bob online, Bob called to a check. */
    private String checkBob() {
        // Mod gets faircheck.use; Bob joins with no permissions.
        return type("join Mod faircheck.use", "join Bob", "Mod /check Bob читы");
    }

    @Test
    void startCheckBlindsPlayerAndWritesHistory() throws IOException {
        // The enable message was printed by load before mark moved, so the whole output is
        // searched here rather than out().
        assertTrue(String.join("\n", server.output()).contains("FairCheck включен. Версия 1.0.0"));
        String out = checkBob();
        assertTrue(out.contains("[Bob] effect added: BLINDNESS"), out);
        assertTrue(out.contains("[Bob] title: Вы вызваны на проверку / Следуйте указаниям в чате"), out);
        assertTrue(out.contains("[Bob] bossbar shown: [FairCheck] Проверка: осталось 00:"), out);
        assertTrue(out.contains("[Bob] [FairCheck] Вас вызвал на проверку модератор Mod."), out);
        assertTrue(out.contains("[Bob] [FairCheck] Напишите в Discord discord.gg/example"), out);
        assertTrue(out.contains("[Mod] [FairCheck] Mod вызвал Bob на проверку. Причина: читы, время: 10 мин."), out);
        // The log line must be START followed by tab-separated fields: digits, a hex-and-dash id,
        // Bob, a second id, Mod, 10, the reason читы and a third id, then a newline.
        assertTrue(file("history.log").matches("START\t\\d+\t[-0-9a-f]+\tBob\t[-0-9a-f]+\tMod\t10\tчиты\t[-0-9a-f]+\n"));
    }

    @Test
    void startCheckRefusals() {
        type("join Mod faircheck.use", "join Bob", "join Vip faircheck.bypass");
        // Refusals in turn: an unknown name, the console as caller, Mod on himself, a target
        // holding faircheck.bypass.
        assertTrue(type("Mod /check Ghost").contains("Игрок не найден или не в сети."));
        assertTrue(type("/check Bob").contains("Только игрок может начинать проверку."));
        assertTrue(type("Mod /check Mod").contains("Нельзя вызвать на проверку самого себя."));
        assertTrue(type("Mod /check Vip").contains("Этого игрока нельзя вызвать на проверку."));
        // With no reason typed, the check still starts, using the default reason.
        assertTrue(type("Mod /check Bob").contains("Причина: Подозрение на читы"));
        // Bob is already on the check started one line earlier.
        assertTrue(type("Mod /check Bob снова").contains("Игрок уже на проверке."));
    }

    @Test
    void helpAndPermission() {
        type("join Mod faircheck.use", "join Bob");
        assertTrue(type("Mod /check").contains("[Mod] [FairCheck] /check list - список активных проверок"));
        String out = type("Bob /check list", "Bob /check reload");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence: "a X b X" gives three pieces, two matches.
        assertEquals(2, out.split("Недостаточно прав.", -1).length - 1, out);
    }

    @Test
    void listShowsPendingAndPaused() {
        type("join Mod faircheck.use");
        assertTrue(type("Mod /check list").contains("Активных проверок нет."));
        type("join Bob", "Mod /check Bob");
        String out = type("Mod /check list");
        // (?s) lets .* cross line breaks; the pattern accepts 600 or any value from 590 to 599
        // seconds left.
        assertTrue(out.matches("(?s).*Список активных проверок:\n.*- Bob \\(мод: Mod, осталось: (600|59\\d)с\\)"), out);
        out = type("Mod /check pause Bob", "Mod /check list");
        assertTrue(out.matches("(?s).*- Bob \\(мод: Mod, осталось: (600|59\\d)с, статус: пауза\\)"), out);
    }

    @Test
    void infoAndDiscord() {
        checkBob();
        // The two words reach the staff joined by one space, as "bob #1234".
        String out = type("Bob /discord bob #1234");
        assertTrue(out.contains("[Mod] [FairCheck] Bob отправил Discord: bob #1234"), out);
        assertTrue(out.contains("[Bob] [FairCheck] Ваш Discord bob #1234 передан модератору."), out);
        out = type("Mod /check info Bob");
        // Sending a Discord leaves the status at waiting for Discord.
        assertTrue(out.contains("Статус: Ожидание Discord") && out.contains("Причина: читы"), out);
        assertTrue(out.matches("(?s).*Осталось: (600|59\\d) с.*Discord: bob #1234"), out);
        // A console caller, an empty argument list and a player with no check each get their own
        // error.
        assertTrue(type("/discord x").contains("Только игрок может отправить свой Discord."));
        assertTrue(type("Bob /discord").contains("Использование: /discord <ваш Discord>"));
        assertTrue(type("Mod /discord x").contains("Вы не находитесь на проверке."));
        assertTrue(type("Mod /check info Mod").contains("Игрок не находится на проверке."));
    }

    @Test
    void pauseStopsTheClockAndResumeRestartsIt() {
        checkBob();
        // bars prints each boss bar as title | progress | colour | visibility | players, so the
        // colour and Bob's name can be checked.
        String out = type("Mod /check pause Bob", "bars");
        assertTrue(out.contains("[Mod] [FairCheck] Проверка игрока Bob поставлена на паузу."), out);
        assertTrue(out.contains("[Bob] [FairCheck] Проверка поставлена на паузу."), out);
        assertTrue(out.contains("Проверка на паузе: 00:") && out.contains("| YELLOW | visible | [Bob]"), out);
        assertTrue(type("Mod /check pause Bob").contains("Не удалось поставить на паузу"));
        // 13,000 paused ticks exceed the 12,000 of a ten-minute check, so no ban proves the clock
        // stood still.
        tick(13_000);
        assertNull(ban("Bob"));
        out = type("Mod /check resume Bob", "bars");
        assertTrue(out.contains("[Mod] [FairCheck] Проверка игрока Bob возобновлена."), out);
        assertTrue(out.contains("[Bob] [FairCheck] Проверка возобновлена. Время снова пошло."), out);
        assertTrue(out.contains("| RED | visible | [Bob]"), out);
        assertTrue(type("Mod /check resume Bob").contains("Не удалось возобновить"));
        // 11,900 running ticks stay under the deadline and 200 more pass it, so none of the paused
        // time counted.
        tick(11_900);
        assertNull(ban("Bob"));
        tick(200);
        assertTrue(ban("Bob") != null);
    }

    @Test
    void transferHandsTheCheckOver() throws IOException {
        checkBob();
        type("join Mod2 faircheck.use", "join Eve");
        // Refusals: a name not online, an online player without faircheck.use, and the moderator
        // already leading the check.
        assertTrue(type("Mod /check transfer Bob Ghost").contains("Указанный модератор офлайн."));
        assertTrue(type("Mod /check transfer Bob Eve").contains("Не удалось передать проверку"));
        assertTrue(type("Mod /check transfer Bob Mod").contains("Не удалось передать проверку"));
        String out = type("Mod /check transfer Bob Mod2");
        assertTrue(out.contains("[Bob] [FairCheck] Вашу проверку теперь ведёт Mod2"), out);
        assertTrue(file("history.log").contains("TRANSFER\t"));
        // The transfer record holds the old moderator's name, then the new moderator's id and
        // name.
        assertTrue(file("history.log").contains("\tMod\t" + Bukkit.getPlayer("Mod2").getUniqueId() + "\tMod2\t"));
        // After the transfer only Mod2 may end the check, so Mod's ban is refused and no ban
        // exists.
        assertTrue(type("Mod /check ban Bob").contains("вы не ведёте эту проверку"));
        assertNull(ban("Bob"));
        assertTrue(type("Mod2 /check ban Bob").contains("[Bob] kicked:"));
    }

    @Test
    void releaseLiftsTheScreen() throws IOException {
        checkBob();
        type("join Mod2 faircheck.use");
        // Mod2 does not lead this check, so he cannot release it.
        assertTrue(type("Mod2 /check release Bob").contains("Не удалось освободить."));
        String out = type("Mod /check release Bob", "bars");
        assertTrue(out.contains("[Bob] effect removed: BLINDNESS") && out.contains("[Bob] title reset"), out);
        // "| hidden | []" means the bar is hidden and has no players left.
        assertTrue(out.contains("[Bob] bossbar hidden") && out.contains("| hidden | []"), out);
        assertTrue(out.contains("[Mod] [FairCheck] Игрок Bob освобождён с проверки."), out);
        assertTrue(out.contains("[Bob] [FairCheck] Проверка окончена, вы свободны."), out);
        assertTrue(file("history.log").contains("\tRELEASED\t"));
    }

    @Test
    void banKicksAndKeepsThePlayerOut() throws IOException {
        checkBob();
        type("join Mod2 faircheck.use");
        // Mod2 does not lead the check, so only Mod's ban goes through.
        assertTrue(type("Mod2 /check ban Bob").contains("вы не ведёте эту проверку"));
        String out = type("Mod /check ban Bob");
        assertTrue(out.contains("[Bob] kicked: Вы забанены на 24 ч. Причина: Отказ от проверки / подозрение на читы"), out);
        assertTrue(out.contains("[Mod] [FairCheck] Игрок Bob забанен на 24 ч."), out);
        assertMinutesLeft(1440, ban("Bob"));
        // The harness refuses the join on the active name ban and prints its reason.
        assertTrue(type("join Bob").contains("Bob cannot join, banned: Отказ от проверки / подозрение на читы"));
        assertTrue(file("history.log").contains("\tBANNED\t"));
    }

    private static void assertMinutesLeft(long minutes, BanList.Entry entry) {
        // Needs a ban with an end time; passes when the end is within a minute of the expected
        // length, so 1440 minutes, 86,400,000 ms, accepts 86,340,001 to 86,459,999 ms.
        long left = entry.expires().getTime() - System.currentTimeMillis();
        assertTrue(Math.abs(left - minutes * 60_000L) < 60_000L, "ban ends in " + left + " ms");
    }

    @Test
    void confessGivesTheShorterBan() throws IOException {
        checkBob();
        String out = type("Mod /check confess Bob");
        assertTrue(out.contains("[Bob] kicked: Вы забанены на 12 ч. Причина: Признание в использовании"), out);
        // The full ban reason is compared exactly; the kick message above shows only its start.
        assertEquals("Признание в использовании запрещённого ПО (сокращённый бан)", ban("Bob").reason());
        assertMinutesLeft(720, ban("Bob"));
        assertTrue(file("history.log").contains("\tCONFESSED\t"));
    }

    @Test
    void deadlineBansThePlayer() throws IOException {
        checkBob();
        assertNull(ban("Bob"));
        // 12,001 is one tick past ten minutes (10 × 1,200 = 12,000).
        String out = tick(12_001);
        assertTrue(out.contains("[Bob] kicked: Вы забанены на 24 ч."), out);
        assertMinutesLeft(1440, ban("Bob"));
        assertTrue(file("history.log").contains("\tBANNED\t"));
    }

    @Test
    void historyNewestFirstAndLimited() throws Exception {
        type("join Mod faircheck.use", "join Bob");
        assertTrue(type("Mod /check history Bob").contains("История пуста."));
        // Six checks a few milliseconds apart, so their start times differ; the last stays pending.
        for (int i = 1; i <= 6; i++) {
            // A 2 ms pause gives each check a distinct start time.
            Thread.sleep(2);
            type("Mod /check Bob причина" + i);
            // Five checks are released; the sixth is left pending.
            if (i < 6) type("Mod /check release Bob");
            tick(1);
        }
        String[] lines = type("Mod /check history Bob").split("\n");
        // Six checks exist but five lines come back, so the history shows at most five entries.
        assertEquals(5, lines.length);
        // Newest first: the pending sixth check leads, with н/д as its outcome, then the fifth
        // with RELEASED.
        assertTrue(lines[0].matches("\\[Mod] \\[FairCheck] \\d{4}-.* — мод: Mod — причина: причина6 — итог: н/д"), lines[0]);
        assertTrue(lines[1].endsWith("причина: причина5 — итог: RELEASED"), lines[1]);
        // Mod was never checked, so his history gives a different message from Bob's empty one.
        assertTrue(type("Mod /check history Mod").contains("История не найдена."));
    }

    @Test
    void setDiscordIsKeptAndShown() throws IOException {
        // The console sets the contact with the &b colour code; out() strips the translated code
        // from the reply.
        assertTrue(type("/check setdiscord &bmy.discord/x").contains("Discord для проверок: my.discord/x"));
        // The config keeps the raw text with its ampersand code.
        assertTrue(file("config.yml").contains("discordContact: '&bmy.discord/x'"));
        assertTrue(checkBob().contains("[Bob] [FairCheck] Напишите в Discord my.discord/x и отправьте"));
    }

    @Test
    void setTimeIsKeptAndUsed() throws IOException {
        // Zero, a negative number and non-numeric text are each refused, and the stored value
        // stays at 10.
        String out = type("/check settime 0", "/check settime -5", "/check settime abc");
        assertEquals(3, out.split("Введите положительное число минут.", -1).length - 1, out);
        assertTrue(file("config.yml").contains("timeToProvideDiscordMinutes: 10"));
        assertTrue(type("/check settime 1").contains("Время на проверку: 1 мин."));
        assertTrue(file("config.yml").contains("timeToProvideDiscordMinutes: 1"));
        assertTrue(checkBob().contains("время: 1 мин."));
        // One minute is 1,200 ticks: no ban after 1,150, a ban after 1,250.
        tick(1_150);
        assertNull(ban("Bob"));
        tick(100);
        assertTrue(ban("Bob") != null);
    }

    @Test
    void reloadReadsTheFileAgain() throws IOException {
        Path config = dir.resolve("plugins/FairCheck/config.yml");
        // Changes the reload message in the file on disk, so the reply proves the file was read
        // again.
        Files.writeString(config, file("config.yml").replace("Конфигурация перезагружена.", "Готово!"));
        assertTrue(type("/check reload").contains("[console] [FairCheck] Готово!"));
    }

    @Test
    void tabCompletion() {
        type("join Mod faircheck.use", "join Mod2 faircheck.use", "join Bob");
        // Both the subcommand ban and the online player Bob start with b.
        assertEquals("[Mod] tab: [ban, Bob]", type("tab Mod /check b"));
        // The minute suggestions are a fixed list, shown even when "9" matches none.
        assertEquals("[Mod] tab: [5, 10, 15, 30, 60]", type("tab Mod /check settime 9"));
        // The trailing space leaves an empty last argument; only players with faircheck.use, Mod
        // and Mod2, are offered.
        assertEquals("[Mod] tab: [Mod, Mod2]", type("tab Mod /check transfer Bob "));
        // Matching is case-insensitive: "mod2" finds Mod2.
        assertEquals("[Mod] tab: [Mod2]", type("tab Mod /check transfer Bob mod2"));
        // Bob lacks faircheck.use and gets no suggestions.
        assertEquals("[Bob] tab: []", type("tab Bob /check "));
    }

    @Test
    void rejoinGetsTheScreenBackAndTheClockRunsOn() {
        checkBob();
        // Leaving hides the bar from Bob; joining again shows it and blinds him anew.
        assertTrue(type("quit Bob").contains("[Bob] bossbar hidden"));
        String out = type("join Bob", "bars");
        assertTrue(out.contains("[Bob] bossbar shown") && out.contains("[Bob] effect added: BLINDNESS"), out);
        assertTrue(out.contains("| visible | [Bob]"), out);
        type("quit Bob");
        // The clock keeps running while Bob is offline, so the deadline passes and his rejoin is
        // refused.
        tick(12_001);
        assertTrue(type("join Bob").contains("Bob cannot join, banned"));
    }

    @Test
    void onlyDiscordPassesDuringCheck() {
        checkBob();
        String out = type("Bob /check list", "Bob /spawn");
        // Both /check and /spawn are blocked while the check is pending.
        assertEquals(2, out.split("Во время проверки доступна только команда /discord.", -1).length - 1, out);
        assertTrue(type("Bob /discord bob").contains("Ваш Discord bob передан"));
        type("Mod /check release Bob");
        tick(1);
        // After the release and one tick, /check reaches the command and fails only on permission.
        assertTrue(type("Bob /check list").contains("[Bob] Недостаточно прав."));
    }

    @Test
    void stopLiftsTheScreen() {
        checkBob();
        // Stopping the server disables the plug-in, which lifts Bob's blindness, title and bar.
        String out = type("stop", "bars");
        assertTrue(out.contains("[Bob] effect removed: BLINDNESS") && out.contains("[Bob] title reset"), out);
        assertTrue(out.contains("[Bob] bossbar hidden") && out.contains("| hidden | []"), out);
    }
}
