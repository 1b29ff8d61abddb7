/*
 * A periodic or counted task driven by the reactor. When a pass finds it due, onNotify records the
 * time, decrements any finite count, and posts an event that calls run on the reactor thread.
 */
package com.belrazo.binder.websocket;

import com.belrazo.binder.Logger;

public abstract class XeBinderTimerTask {

	private static final Logger logger = Logger.getInstance();

	private String m_name;
	private long m_interval;

	private int m_remainingTimes;

	private long m_lastExcutionTime = -1;

	public XeBinderTimerTask(String name, long interval, int times) {

		m_name = name;
		m_interval = interval >= 0 ? interval : 0;
		// Zero or negative times means unlimited and is stored as -1, which the reactor's zero
		// check never drops; times 1 fires once.
		m_remainingTimes = times > 0 ? times : -1;
		// The task is first due one interval after construction.
		m_lastExcutionTime = System.currentTimeMillis();
	}

	public String getName() {
		return m_name;
	}

	int getRemainingTimes() {
		return m_remainingTimes;
	}

	void onNotify(long ts) {
		if (m_remainingTimes > 0) {
			m_remainingTimes--;
		}

		m_lastExcutionTime = ts;

		XeBinderEvent event = new XeBinderAbstractEvent(m_name) {
			public void onEventFire() {
				run();
			}
		};
		XeBinderReactor.getInstance().postEvent(event, true);
	}

	long nextExcutionTime() {
		return m_lastExcutionTime + m_interval;
	}

	public abstract void run();

}
