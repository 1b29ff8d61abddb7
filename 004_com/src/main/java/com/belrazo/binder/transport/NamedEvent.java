/*
 * Base for reactor events: the name labels the event in the reactor's log lines, and subclasses
 * supply execute.
 */
package com.belrazo.binder.transport;

public abstract class NamedEvent implements ReactorEvent {
	protected String name = null;
	protected boolean cancelled = false;
	
	public NamedEvent(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setCancelled(boolean b) {
		this.cancelled = b;
	}
	
	public boolean isCancelled() {
		return this.cancelled;
	}
}
