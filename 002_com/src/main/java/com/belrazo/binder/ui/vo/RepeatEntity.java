/*
 * Describes how a reminder repeats: a frequency type, selected days, an interval step, and an end
 * rule of never or on endDate. Parceler's bean mode parcels it through its getters and setters.
 */
package com.belrazo.binder.ui.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class RepeatEntity {
	public static final String KEY = "RepeatEntity";
	
	public static int FREQUENCY_TYPE_NEVER = 0;
	public static int FREQUENCY_TYPE_DAILY = 1;
	public static int FREQUENCY_TYPE_WEEKLY = 2;
	public static int FREQUENCY_TYPE_MONTHLY = 3;

	public static int END_TYPE_NEVER = 4;
	public static int END_TYPE_ON_DATE = 5;
	
	// 提醒频率 never/day/week/month
	private int freqType;

	// 每周的某天是否设置提醒
	private List<String> selectDays;

	// 间隔数量，用于递增
	private int interval;

	// 截至日期
	private Date endDate;

	private int endType;

	public RepeatEntity(){
		this.selectDays = new ArrayList<String>();
	}

	public RepeatEntity(int freqType, int endType) {
		this.freqType = freqType;
		this.endType = endType;
		this.selectDays = new ArrayList<String>();
	}

	public int getFreqType() {
		return freqType;
	}

	public void setFreqType(int freqType) {
		this.freqType = freqType;
	}

	/**
	 * Swaps a null list, such as one set by setSelectDays(null), for a new empty list before
	 * returning it.
	 */
	public List<String> getSelectDays() {
		if (selectDays == null) {
			selectDays = new ArrayList<String>();
		}
		return selectDays;
	}

	public void setSelectDays(List<String> selectDays) {
		this.selectDays = selectDays;
	}

	public int getInterval() {
		// Reads 0 or any negative value as 1; for example, a stored -3 returns 1.
		return interval > 0 ? interval : 1;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getEndType() {
		return endType;
	}

	public void setEndType(int endType) {
		this.endType = endType;
	}

	/**
	 * Resets interval to 1 and empties the day list in place. freqType, endType and endDate stay
	 * unchanged.
	 */
	public void clear() {
		this.interval = 1;
		if(selectDays != null) {
			this.selectDays.clear();
		}
	}
}
