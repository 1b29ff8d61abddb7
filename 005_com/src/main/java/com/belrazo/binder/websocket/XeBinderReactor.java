/*
 * Runs one daemon thread that drives timer tasks and posted events. Each pass fires the timer
 * tasks that are due, waits on a selector for at most the time until the next task is due (capped
 * by maxIdleMillis), then drains and runs the queued events in order. Other threads hand in work
 * through postEvent and schedule, which lock the shared list and wake the selector so the wait
 * ends early. Firing a timer task posts an event, and that wakes the selector, so the task's run
 * executes later in the same pass, after the wait.
 */
package com.belrazo.binder.websocket;

import com.belrazo.util.Log;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XeBinderReactor implements Runnable {

    private static final String logTag = XeBinderReactor.class.getSimpleName();
    /**
     * Created eagerly, so the constructor starts the reactor thread as soon as the class is
     * loaded.
     */
    private static XeBinderReactor instance = new XeBinderReactor();

    private Thread thread = null;
    private Selector selector = null;
    /**
     * Upper bound on one selector wait, so a pass runs at least about once a second even with no
     * tasks or events.
     */
    private static long maxIdleMillis = 1000;
    /**
     * Guarded by its own monitor; filled by enqueue from any thread and emptied by the reactor
     * thread once per pass.
     */
    private List<XeBinderEvent> eventQueue = new ArrayList<XeBinderEvent>();
    /**
     * Guarded by its own monitor; scanned by the reactor thread on every pass and changed by
     * schedule and remove from any thread.
     */
    private List<XeBinderTimerTask> timerTasks = new ArrayList<XeBinderTimerTask>();

    public static XeBinderReactor getInstance() {
        return instance;
    }

    private XeBinderReactor() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            Log.e(logTag, e.toString(), e);
        }

        thread = new Thread(this, "ReactorThread");
        //background
        thread.setDaemon(true);
        thread.setPriority(7);
        thread.start();
    }

    @Override
    public void run()
    {
        // Sets the Android scheduling priority from inside the thread, in addition to the Java
        // priority set before start.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        long lastTime = System.currentTimeMillis();
        long t1 = 0, t2 = 0;
        while (true) {
            long remainingTime = maxIdleMillis;

            long currentTime = System.currentTimeMillis();
            long ts = currentTime - lastTime;
            // A gap of over 5 s between passes is logged with the previous pass's wait time (t1)
            // and event time (t2).
            if (ts > (long)1000*5)
                Log.e(logTag, "last run is slow, ts="+ts + ", t1=" + t1 + ", t2=" + t2);
            lastTime = currentTime;

            synchronized(timerTasks)
            {
                Iterator<XeBinderTimerTask> taskIter = timerTasks.iterator();
                while (taskIter.hasNext())
                {
                    XeBinderTimerTask task = taskIter.next();
                    if (task.getNextRunTime() <= currentTime)
                    {
                        task.fire(currentTime);
                        // Only tasks created with a positive run count reach 0; unlimited tasks
                        // hold -1 and stay in the list.
                        if (task.getRemainingRuns() == 0)
                            taskIter.remove();
                    }
                    else
                    {
                        // For example, a task due at 10_400 with currentTime 10_000 shortens this
                        // pass's wait from 1000 to 400 ms.
                        long timeMillis = task.getNextRunTime() - currentTime;
                        if (timeMillis < remainingTime)
                            remainingTime = timeMillis;
                    }
                }
            }
            try {
                // No channels are registered in the code shown, so the selector acts as a timed
                // wait that wakeup can cut short.
                selector.select(remainingTime);
            } catch (IOException e) {
                Log.e(logTag, e.toString(), e);
                // A selector failure ends the loop and the thread, after which no further tasks or
                // events run.
                break;
            }
            t1 = System.currentTimeMillis() - currentTime;

            // Copying and clearing under the lock lets handlers run without holding it, so an
            // event posted while handling is kept for the next pass.
            ArrayList<XeBinderEvent> events = new ArrayList<XeBinderEvent>();
            synchronized (eventQueue) {
                events.addAll(eventQueue);
                eventQueue.clear();
            }

            Iterator<XeBinderEvent> eventIter = events.iterator();
            while (eventIter.hasNext()) {
                XeBinderEvent event = eventIter.next();
                long timeStart = System.currentTimeMillis();
                try {
                    event.onEventFire();
                } catch (RuntimeException e) {
                    Log.e(logTag, "event failed, name=" + event.getName() + ", " + e.toString(), e);
                }

                long timeUsed = System.currentTimeMillis() - timeStart;
                // Logs events that took 5 s or more, since they delay every task and event behind
                // them.
                if (timeUsed >= 1000*5)
                    Log.e(logTag, "run event, name=" + event.getName());

                eventIter.remove();
            }
            t2 = System.currentTimeMillis() - currentTime - t1;
        }
    }

    public void postEvent(XeBinderEvent event) {
        postEvent(event, false);
    }

    /**
     * Both paths enqueue the event; bTimer only changes which thread is expected, for logging:
     * timer events should come from the reactor thread, others from outside it.
     */
    public void postEvent(XeBinderEvent event, boolean bTimer)
    {
        if (bTimer)
        {
            if (Thread.currentThread() != thread)
                Log.e(logTag, "timer event should always in reactor thread");

            enqueue(event);
            return;
        }

        if (Thread.currentThread() == thread)
            Log.w(logTag, "posting in reactor thread, event=" + event.getName());

        enqueue(event);
    }

    private void enqueue(XeBinderEvent event)
    {
        synchronized (eventQueue) {
            eventQueue.add(event);
        }
        // The wakeup happens outside the lock and makes a pending or next select return at once.
        selector.wakeup();
    }

    /**
     * The contains check uses equals, so scheduling a task that is already listed is ignored.
     */
    public void schedule(XeBinderTimerTask task)
    {
        synchronized (timerTasks) {
            if (!timerTasks.contains(task))
                timerTasks.add(task);
        }
        selector.wakeup();
    }

    /**
     * No wakeup is sent; if the task already fired, its queued event still runs.
     */
    public void remove(XeBinderTimerTask task)
    {
        synchronized(timerTasks) {
            timerTasks.remove(task);
        }
    }

    public boolean isCurrentThread()
    {
        return (Thread.currentThread() == thread);
    }
}
