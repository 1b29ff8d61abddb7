/*
 * A process-wide Observable that ApplicationDelegate fires when the user comes online.
 * notifyChanged ignores its argument and always marks a change before notifying observers.
 */
package com.belrazo.binder;

import java.util.Observable;

public class UserStateNotifier extends Observable {
	private static UserStateNotifier instance;

	private UserStateNotifier() {

	}

	public static UserStateNotifier getInstance() {
		if (instance == null) {
			synchronized (UserStateNotifier.class) {
				if (instance == null) {
					instance = new UserStateNotifier();
				}
			}
		}
		return instance;
	}
	
	public void notifyChanged(boolean changed) {
		super.setChanged();
		super.notifyObservers();
	}
}
