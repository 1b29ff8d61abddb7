/*
 * Base event that carries a name and a finished flag; subclasses supply onEventFire, which the
 * reactor thread calls once per posting.
 */
package com.belrazo.binder.websocket;

public abstract class XeBinderAbstractEvent implements XeBinderEvent {

	protected String m_eventName;
	protected boolean m_finished;

	public XeBinderAbstractEvent(String name) {
		m_eventName = null;

		m_finished = false;
		m_eventName = name;
	}

	public String getName() {
		return m_eventName;
	}

	public void setFinished(boolean flag) {
		m_finished = flag;
	}

	public boolean isFinished() {
		return m_finished;
	}
}
