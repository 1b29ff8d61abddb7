package com.belrazo.binder.ui.flaggr;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.belrazo.binder.ui.flaggr.internal.Flag;

/**
 * A Feature Flag Manager for Android.
 */
public final class Flaggr {

    private static final String TAG = Flaggr.class.getSimpleName();

    /* singleton pattern */
    private static Flaggr instance;

    /**
     * Cache keyed by bool resource id. An entry is created on the first read of that flag and kept
     * for the process lifetime.
     */
    private SparseArray<Flag> flags;
    private Context context;

    /**
     * Use {@link #getInstance()} instead.
     */
    private Flaggr() {
        flags = new SparseArray<>();
    }

    /**
     * Initialize the Flaggr instance with an Android context.
     *
     */
    public void initialize(Context context) {
        // Must be called before any flag is read or looked up by name. getFlag and getFlagId both
        // use this context.
        this.context = context;
    }

    /**
     * Get the Flaggr instance.
     *
     * @return The Flaggr instance.
     */
    public static Flaggr getInstance() {
        // The second null check inside the lock keeps two threads that both saw null from creating
        // separate instances.
        if (instance == null) {
            synchronized (Flaggr.class) {
                if (instance == null) {
                    instance = new Flaggr();
                }
            }
        }

        return instance;
    }

    /**
     * Finds the specified flag in the flaggr instance. If it is not contained in the instance yet, this method loads the default flag value
     * from the resources, caches it and returns it.
     *
     * @param flagId
     *            The identifier for the flag to get.
     * @return the specified flag.
     */
    private Flag getFlag(int flagId) {
        Flag flag = flags.get(flagId);

        if (flag != null) {
            return flag;
        }

        Resources res = context.getResources();
        // The default comes from the bool resource with this id. Every flag loaded here is created
        // overridable.
        flag = new Flag(res.getBoolean(flagId), true);

        // Caching keeps later enable and disable calls in effect. Otherwise the next read would
        // reload the resource default.
        flags.put(flagId, flag);

        return flag;
    }

    /**
     * Checks if the flag is allowed to be changed. The current flag value can be retrieved via isEnabled.
     *
     * @param flag
     *            The identifier for a feature flag.
     * @return is this flag overridable.
     */
    public boolean isOverridable(int flag) {
        return getFlag(flag).isOverridable();
    }

    /**
     * Returns the currently set flag value.
     *
     * @param flag
     *            The identifier for a feature flag.
     * @return is this flag enabled.
     */
    public boolean isEnabled(int flag) {
        return getFlag(flag).getValue();
    }

    /**
     * Enables the flag without restart the APP.
     *
     * @param flag
     *            The identifier for a feature flag.
     */
    public void enable(int flag) {
        if (getFlag(flag).isOverridable()) {
            getFlag(flag).setValue(true);
            return;
        } else {
            throw new FlagNotOverridableException(flag);
        }
    }

    /**
     * Enables the flag without restart the APP.
     *
     * @param flag
     *            The identifier for a feature flag.
     */
    public void enable(String flag) {
        int resId = getFlagId(flag);
        // getIdentifier returns 0 when the package has no bool resource with that name, so 0 means
        // an unknown flag.
        if (resId == 0) {
            throw new FlagNotFoundException(flag);
        }

        this.enable(resId);
    }

    /**
     * Disables the flag without restart the APP.
     *
     * @param flag
     *            The identifier for a feature flag.
     */
    public void disable(int flag) {
        if (getFlag(flag).isOverridable()) {
            getFlag(flag).setValue(false);
            return;
        } else {
            throw new FlagNotOverridableException(flag);
        }
    }

    /**
     * Disables the flag without restart the APP.
     *
     * @param flag
     *            The identifier for a feature flag.
     */
    public void disable(String flag) {
        int resId = getFlagId(flag);
        if (resId == 0) {
            throw new FlagNotFoundException(flag);
        }

        this.disable(resId);
    }

    protected int getFlagId(String flag) {
        // Looks the name up as a bool in the app package, so "my_flag" resolves to the id of
        // R.bool.my_flag.
        return context.getResources().getIdentifier(flag, "bool", context.getPackageName());
    }

}
