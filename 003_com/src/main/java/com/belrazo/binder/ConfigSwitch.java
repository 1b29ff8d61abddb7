/*
 * Holds a process-wide enabled flag changed through setEnabled; the class cannot be instantiated,
 * and reset does nothing.
 */
package com.belrazo.binder;

public class ConfigSwitch
{
	private static final String TAG = ConfigSwitch.class.getSimpleName();
    private static boolean enabled;

    public static class Lock2
    {
    }

    private static Lock2 LOCK = new Lock2();

    private ConfigSwitch()
    {

    }

    public static void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    public static void reset()
    {

    }
}
