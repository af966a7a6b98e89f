// Stand-in for the Paper server API (not the real one): tasks run on the server's thread once the
// current action is over.
package org.bukkit.scheduler;

import java.util.ArrayDeque;
import java.util.Queue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final Queue<Runnable> pending = new ArrayDeque<>();

    public void runTask(JavaPlugin plugin, Runnable task) { pending.add(task); }

    /** Runs the queued tasks, and those they queue in turn. */
    public void runPending() {
        Runnable task;
        while ((task = pending.poll()) != null) task.run();
    }
}
