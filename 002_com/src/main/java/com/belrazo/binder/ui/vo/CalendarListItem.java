/*
 * Holds one calendar item's date, whether a meeting exists on it, and its selected and hidden
 * flags.
 */
package com.belrazo.binder.ui.vo;

import java.util.Date;

public class CalendarListItem
{
	private Date date;
	private boolean meetExist;
	private boolean selected;
	private boolean hide = false;
	/**
	 * Leaves date null and meetExist and selected false. This is the only constructor that sets
	 * hide.
	 */
	public CalendarListItem(boolean hide){
		this.hide = hide;
	}
	
	/**
	 * hide keeps its default of false here, and selected starts false.
	 */
	public CalendarListItem(Date date, boolean meetExist)
	{
		this.date = date;
		this.meetExist = meetExist;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isMeetExist() {
		return meetExist;
	}

	public void setMeetExist(boolean meetExist) {
		this.meetExist = meetExist;
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}
	
	public boolean isSelected(){
		return this.selected;
	}
	
	public boolean isHide(){
		return this.hide;
	}
	
}
