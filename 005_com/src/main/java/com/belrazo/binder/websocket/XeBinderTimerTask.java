/*
 * Describes a timed job for the reactor, either limited to a run count or unlimited, by keeping
 * its last run time and its remaining runs. The reactor asks getNextRunTime to decide when it is
 * due, calls fire, and drops the task once getRemainingRuns hits 0; fire posts an event that calls
 * the subclass's run on the reactor thread.
 */
package com.belrazo.binder.websocket;

public abstract class XeBinderTimerTask {

    private static final String logTag = XeBinderTimerTask.class.getSimpleName();
    private String taskName;
    private long interval;
    private int remainingRuns;
    private long lastRunTime = -1;

    public XeBinderTimerTask(String name, long interval, int times)
    {
        taskName = name;
        // A negative interval is clamped to 0, making the task due on every pass.
        this.interval = interval >= 0 ? interval : 0;
        // A count of zero or less becomes -1, meaning unlimited, because fire only decrements
        // positive counts.
        remainingRuns = times > 0 ? times : -1;
        // The first due time is counted from construction, not from scheduling; for example, a
        // 15000 ms task built at time T is due at T + 15000.
        lastRunTime = System.currentTimeMillis();
    }

    public String getName()
    {
        return taskName;
    }

    int getRemainingRuns()
    {
        return remainingRuns;
    }

    void fire(long ts)
    {
        if (remainingRuns > 0)
            --remainingRuns;

        lastRunTime = ts;

        XeBinderEvent event = new XeBinderAbstractEvent(this.taskName) {
            @Override
            public void onEventFire() {
                XeBinderTimerTask.this.run();
            }
        };

        XeBinderReactor.getInstance().postEvent(event, true);
    }

    long getNextRunTime()
    {
        return lastRunTime + interval;
    }

    abstract public void run();
}
