package com.belrazo.binder.model.vo;

/**
 * Office hour configuration for a specific day of week.
 */
public class OfficeHourConfig extends AbsHourConfig {
    /**
     * The day is kept as a plain string, and its format is not checked here.
     */
    private String dayOfWeek;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }
}
