package com.belrazo.binder.ui.vo;

import java.util.Date;

/**
 * The header of one day in the meet list: the day, and whether it has any meet.
 */
public class MeetListHeaderItem {

    private final Date date;
    private final boolean hasMeet;

    public MeetListHeaderItem(Date date, boolean hasMeet) {
        this.date = date;
        this.hasMeet = hasMeet;
    }

    public Date getDate() {
        return date;
    }

    public boolean hasMeet() {
        return hasMeet;
    }
}
