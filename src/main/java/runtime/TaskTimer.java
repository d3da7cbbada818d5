package runtime;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer owned by one application (appId, version). On MicroEmulator the superclass is its
 * MIDletTimer, which marks a periodic task run and takes it off its list of tasks while it runs
 * it, so that the task's cancel(), inside its run() or later, does nothing. There a periodic task
 * waits on that list, never due, and a step runs it each period for as long as it is on the list:
 * its cancel() takes it off.
 */
public class TaskTimer extends Timer {
    /** How far ahead a periodic task waits on MIDletTimer's list. */
    private static final long NEVER = Long.MAX_VALUE >> 2;
    /** MIDletTimer's list of tasks; null on java.util.Timer, whose cancel() works. */
    private List tasks;

    public TaskTimer(int appId, int version) {
        try {
            Field tasksField = TaskTimer.class.getSuperclass().getDeclaredField("tasks");
            tasksField.setAccessible(true);
            tasks = (List) tasksField.get(this);
        } catch (Exception e) {
        }
    }

    public void schedule(TimerTask task, long delay, long period) {
        if (tasks == null) {
            super.schedule(task, delay, period);
            return;
        }
        super.schedule(task, NEVER);
        super.schedule(new Step(task), delay, period);
    }

    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        if (tasks == null) {
            super.scheduleAtFixedRate(task, delay, period);
        } else {
            schedule(task, delay, period);
        }
    }

    /** Runs a periodic task on MIDletTimer while the task is on its list. */
    private final class Step extends TimerTask {
        private final TimerTask task;
        private boolean ended;

        Step(TimerTask task) {
            this.task = task;
        }

        public void run() {
            boolean listed;
            synchronized (tasks) {
                listed = tasks.contains(task);
            }
            if (listed) {
                task.run();
            } else if (!ended) {
                // Once more, as a one-shot task, which MIDletTimer does not put back on its list.
                ended = true;
                TaskTimer.super.schedule(this, 0);
            }
        }
    }
}
