package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.bukkit.plugin.Plugin;

/** Stand-in for the server API's scheduler: delayed tasks run when the tick count reaches them. */
public final class BukkitScheduler {

    private record Task(long dueTick, long order, Runnable runnable) {
    }

    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
            Comparator.comparingLong(Task::dueTick).thenComparingLong(Task::order));
    private long currentTick;
    private long scheduled;

    /** A delay below one tick runs on the next tick, as on a server. */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), scheduled++, task));
    }

    /** Advances the clock one tick and runs the tasks due by then. */
    public void tick() {
        currentTick++;
        while (!tasks.isEmpty() && tasks.peek().dueTick() <= currentTick) {
            tasks.poll().runnable().run();
        }
    }

    /** Runs the clock on until no task is left. */
    public void runPending() {
        while (!tasks.isEmpty()) {
            tick();
        }
    }
}
