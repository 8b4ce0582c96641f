// Stand-in for the Bukkit API: a scheduler that counts ticks; the server or a test calls tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public synchronized BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return add(task, delay, -1);
    }

    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return add(task, delay, Math.max(1, period));
    }

    private BukkitTask add(Runnable runnable, long delay, long period) {
        BukkitTask t = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    /** One tick: runs every task due now, repeating ones again after their period. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) if (t.due <= currentTick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            t.runnable.run();
            synchronized (this) {
                if (t.period > 0) t.due = currentTick + t.period;
                else tasks.remove(t);
            }
        }
    }
}
