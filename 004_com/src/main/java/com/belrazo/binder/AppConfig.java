package com.belrazo.binder;

/**
 * Application-wide configuration flags.
 */
public class AppConfig {
	@SuppressWarnings("unused")
    private final static String tag = AppConfig.class.getSimpleName();

	private static boolean enabled = false;
	
	private static ConfigLock lock = new ConfigLock();
	
	/**
	 * Holder of static state only; the private constructor stops callers from creating instances.
	 */
	private AppConfig() {

	}

	/**
	 * Call this method to make sure the static initialization in AppConfig is executed.
	 */
	public static void prepare() {
		// DO NOTHING, ONLY LOAD
	}

    public static void setEnabled(boolean e) { enabled = e; }

    public static class ConfigLock {}
}
