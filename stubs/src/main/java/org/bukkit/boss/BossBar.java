// Stand-in for the Bukkit API: a boss bar that keeps its title, progress, colour, visibility and players.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public void addPlayer(Player p) {
        players.add(p);
        if (visible) p.show("bossbar shown: " + title);
    }

    public void removePlayer(Player p) {
        if (players.remove(p) && visible) p.show("bossbar hidden");
    }

    public void setVisible(boolean v) {
        if (v != visible) players.forEach(p -> p.show(v ? "bossbar shown: " + title : "bossbar hidden"));
        visible = v;
    }

    /**
     * Only stores the new title; nothing is shown to the bar's players, whereas Bukkit updates the
     * bar they see.
     */
    public void setTitle(String title) { this.title = title; }

    public void setColor(BarColor color) { this.color = color; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    @Override
    public String toString() {
        List<String> names = new ArrayList<>();
        players.forEach(p -> names.add(p.getName()));
        return String.format(Locale.ROOT, "%s | %.2f | %s | %s | %s",
                title, progress, color, visible ? "visible" : "hidden", names);
    }
}
