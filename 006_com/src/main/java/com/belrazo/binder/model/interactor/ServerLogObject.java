/*
 * Holds a module name and a message, and formats them as "[module] [message]"; ("sync", "done")
 * gives "[sync] [done]".
 */
package com.belrazo.binder.model.interactor;

public class ServerLogObject {
	private String mModule;
	private String mMessage;
	
	@Override
	public String toString() {
		return String.format("[%s] [%s]", mModule, mMessage);
	}

	public ServerLogObject(String moduleName, String message) {
		mModule = moduleName;
		mMessage = message;
	}
}
