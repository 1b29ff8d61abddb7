/*
 * Pairs a UserBinder with a Date and a day string. userBinder is set only by the constructor,
 * which takes its arguments as date, day, userBinder; date and day can be changed later through
 * their setters.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Date;

public class MeetListChildItem {
    private UserBinder userBinder;
    private String day;
    private Date date;

    public MeetListChildItem(Date date,String day, UserBinder userBinder) {
        this.date = date;
        this.day = day;
        this.userBinder = userBinder;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }
}
