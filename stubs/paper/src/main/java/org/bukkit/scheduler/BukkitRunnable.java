// Stand-in for Bukkit's BukkitRunnable and its scheduler: tasks run on the server's main thread,
// which calls tickAll 20 times a second; delays and periods count those ticks.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private static final List<BukkitRunnable> scheduled = new CopyOnWriteArrayList<>();

    private long ticksLeft;
    private long period;

    public void runTask(Plugin plugin) {
        schedule(0, -1);
    }

    public void runTaskLater(Plugin plugin, long delay) {
        schedule(delay, -1);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        schedule(delay, period);
    }

    public void cancel() {
        scheduled.remove(this);
    }

    private void schedule(long delay, long period) {
        // A delay of 0 runs on the next tick.
        this.ticksLeft = Math.max(1, delay);
        this.period = period;
        scheduled.add(this);
    }

    /** One tick of the main thread: runs every task that is due. */
    public static void tickAll() {
        for (BukkitRunnable task : scheduled) {
            if (--task.ticksLeft > 0) continue;
            if (task.period < 0) task.cancel();
            else task.ticksLeft = Math.max(1, task.period);
            task.run();
        }
    }
}
