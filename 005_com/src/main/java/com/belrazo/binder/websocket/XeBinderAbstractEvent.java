/*
 * Base event that keeps a name fixed at construction and a finished flag, false until setFinished
 * changes it.
 */
package com.belrazo.binder.websocket;

public abstract class XeBinderAbstractEvent implements XeBinderEvent {
	protected String m_eventName = null;

	protected boolean m_finished = false;

	public XeBinderAbstractEvent(String name) {
		m_eventName = name;
	}

	public String getName() {
		return m_eventName;
	}

	public void setFinished(boolean finished) {
		m_finished = finished;
	}

	public boolean isFinished() {
		return m_finished;
	}
}
