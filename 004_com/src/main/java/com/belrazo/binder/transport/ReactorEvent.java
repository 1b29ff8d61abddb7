/*
 * Work run once on the reactor thread; getName labels it in logs.
 */
package com.belrazo.binder.transport;

public interface ReactorEvent {
	
	public void execute();
	
	public String getName();
}
