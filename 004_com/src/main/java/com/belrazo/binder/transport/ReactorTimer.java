/*
 * Timer polled by the Reactor on each pass: it is due when lastFireTime plus the delay has passed,
 * and firing posts onTimer as an event.
 */
package com.belrazo.binder.transport;

import com.belrazo.binder.util.TagLogger;

public abstract class ReactorTimer {

	private static final TagLogger log = TagLogger.forClass(ReactorTimer.class);
	
	private String name;
	private long delayMillis;
	private int remainingRepeats;
	private long lastFireTime = -1;

	public ReactorTimer(String name, long delayMillis, int repeats) {
		this.name = name;
		this.delayMillis = delayMillis >= 0 ? delayMillis : 0;
		// Zero or negative repeats become -1, which never counts down to zero, so the timer runs
		// until it is removed.
		this.remainingRepeats = repeats > 0 ? repeats : -1;
		this.lastFireTime = System.currentTimeMillis();
	}
	
	abstract public void onTimer();

	int getRemainingRepeats() {
		return this.remainingRepeats;
	}
	
	// the method is called only in the reactor thread
	void fire(long thisTime) {

		if (this.remainingRepeats > 0) {
			this.remainingRepeats--;
		}

		this.lastFireTime = thisTime;
		
		// Deferred as an event, so onTimer runs outside the reactor's timer loop and may add or
		// remove timers.
		ReactorEvent ne = new NamedEvent(name) {
			@Override
			public void execute() {
				onTimer();
			}
		};
		
		Reactor.getInstance().postEvent(ne, true);
	}
	
	long getNextFireTime() {
		return lastFireTime + delayMillis;
	}
}
