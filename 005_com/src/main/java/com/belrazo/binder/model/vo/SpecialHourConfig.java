package com.belrazo.binder.model.vo;

/**
 * Special hour configuration for a specific day of year.
 */
public class SpecialHourConfig extends AbsHourConfig {
    /**
     * The day is kept as a plain string, and its format is not checked here.
     */
    private String dayOfYear;

    public String getDayOfYear() {
        return dayOfYear;
    }

    public void setDayOfYear(String dayOfYear) {
        this.dayOfYear = dayOfYear;
    }
}
