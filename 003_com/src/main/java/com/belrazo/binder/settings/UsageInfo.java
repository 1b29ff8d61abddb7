/*
 * A setting row that carries usage figures (progress, days left, limit and amount used) for
 * UsageCellAdapter.setUsage to display.
 */
package com.belrazo.binder.settings;

import com.belrazo.binder.adapter.SettingItem;

public class UsageInfo extends SettingItem {

    private int progress;
    private int daysLeft;
    /**
     * A value of 0 is shown as unlimited by UsageCellAdapter.setUsage.
     */
    private long limit;
    private long used;

    public int getProgress() {
        return progress;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public long getLimit() {
        return limit;
    }

    public long getUsed() {
        return used;
    }
}
