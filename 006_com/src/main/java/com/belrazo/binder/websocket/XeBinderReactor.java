/*
 * A single daemon thread drives timer tasks and posted events. Each pass fires the due tasks, then
 * blocks on a selector until the nearest task is due (at most one second) or until a wakeup, and
 * then drains and runs the posted events. Posting and scheduling call wakeup, so new work is not
 * delayed by the timeout. A fired task only posts an event, so its body runs in the event phase of
 * that same pass.
 */
package com.belrazo.binder.websocket;

import com.belrazo.binder.Logger;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XeBinderReactor implements Runnable {

	private static final Logger logger = Logger.getInstance();

	private static XeBinderReactor m_instance = new XeBinderReactor();

	public static XeBinderReactor getInstance() {
		return m_instance;
	}

	private static long MAX_MILLISEC = 1000;

	private Thread m_thread;
	private Selector m_selector;

	private List<XeBinderEvent> m_eventQueue;
	private List<XeBinderTimerTask> m_timerTaskQueue;

	private XeBinderReactor() {
		m_thread = null;
		m_selector = null;

		m_eventQueue = new ArrayList<XeBinderEvent>();
		m_timerTaskQueue = new ArrayList<XeBinderTimerTask>();

		try {
			m_selector = Selector.open();
		} catch (IOException e) {
			logger.error(e.toString(), e);
		}

		// The thread starts from the constructor, so the loop runs as soon as the singleton
		// exists; as a daemon it does not keep the process alive.
		m_thread = new Thread(this, "ReactorThread");
		m_thread.setDaemon(true);
		m_thread.setPriority(Thread.NORM_PRIORITY + 2);
		m_thread.start();
	}

	public void run() {
		android.os.Process.setThreadPriority(-2);

		long lastTime = System.currentTimeMillis();
		long t1 = 0, t2 = 0;
		while (true) {
			long timeout = MAX_MILLISEC;
			long now = System.currentTimeMillis();
			long ts = now - lastTime;
			// A gap of more than five seconds since the last pass is logged with that pass's
			// timings: t1 covers timer firing plus select, and t2 covers the event phase.
			if (ts > 5000) {
				logger.error("last run is slow, ts=" + ts + ", t1=" + t1 + ", t2=" + t2);
			}
			lastTime = now;

			synchronized (m_timerTaskQueue) {
				Iterator<XeBinderTimerTask> iter = m_timerTaskQueue.iterator();
				while (iter.hasNext()) {
					XeBinderTimerTask task = iter.next();
					if (task.nextExcutionTime() <= now) {
						task.onNotify(now);
						// A counted task is dropped once its count reaches zero, while tasks
						// holding -1 stay scheduled until removed.
						if (task.getRemainingTimes() == 0) {
							iter.remove();
						}
					} else {
						// Example: a task due at now+300 shrinks the timeout from 1000 to 300 ms.
						long timeMillis = task.nextExcutionTime() - now;
						if (timeMillis < timeout) {
							timeout = timeMillis;
						}
					}
				}
			}

			try {
				m_selector.select(timeout);
			} catch (IOException e) {
				logger.error(e.toString(), e);
				break;
			}

			t1 = System.currentTimeMillis() - now;

			// Events are copied out under the lock and run without it, so handlers may post more
			// events, and those run on the next pass.
			List<XeBinderEvent> eventQueue = new ArrayList<XeBinderEvent>();
			synchronized (m_eventQueue) {
				eventQueue.addAll(m_eventQueue);
				m_eventQueue.clear();
			}

			Iterator<XeBinderEvent> iterator = eventQueue.iterator();
			while (iterator.hasNext()) {
				XeBinderEvent event = iterator.next();

				long timeToRun = System.currentTimeMillis();

				try {
					event.onEventFire();
				} catch (RuntimeException e) {
					logger.error("event failed, name=" + event.getName() + ", " + e.toString(), e);
				}

				long timeUsed = System.currentTimeMillis() - timeToRun;
				if (timeUsed >= 5000) {
					logger.error("run event, name=" + event.getName());
				}
				iterator.remove();
			}

			t2 = System.currentTimeMillis() - now - t1;
		}
	}

	public void postEvent(XeBinderEvent event) {
		postEvent(event, false);
	}

	/**
	 * Both branches enqueue the same way; the flag only chooses which thread mismatch gets logged,
	 * since timer events are expected from the reactor thread and ordinary ones from outside it.
	 */
	public void postEvent(XeBinderEvent event, boolean bTimer) {
		if (bTimer) {
			if (Thread.currentThread() != m_thread) {
				logger.error("timer event should always in reactor thread");
			}
			addEventToQueue(event);
		} else {
			if (Thread.currentThread() == m_thread) {
				logger.warn("posting in reactor thread, event=" + event.getName());
			}
			addEventToQueue(event);
		}
	}

	private void addEventToQueue(XeBinderEvent event) {

		synchronized (m_eventQueue) {
			m_eventQueue.add(event);
		}

		m_selector.wakeup();
	}

	public void schedule(XeBinderTimerTask task) {
		synchronized (m_timerTaskQueue) {
			if (!m_timerTaskQueue.contains(task)) {
				m_timerTaskQueue.add(task);
			}
		}

		m_selector.wakeup();
	}

	public void remove(XeBinderTimerTask task) {
		synchronized (m_timerTaskQueue) {
			m_timerTaskQueue.remove(task);
		}
	}

	public boolean isCurrentThread() {
		return Thread.currentThread() == m_thread;
	}

}
