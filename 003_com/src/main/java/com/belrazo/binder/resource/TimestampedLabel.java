/*
 * Pairs a label with a long timestamp, both fixed at construction; the nested comparator orders
 * instances by timestamp, earliest first, for sorting raw collections.
 */
package com.belrazo.binder.resource;

import java.util.Comparator;

/**
 * The TimestampedLabel class represents a label with a timestamp
 *	
 */
public class TimestampedLabel {
	private long timestamp;
	private String label;
	
	public TimestampedLabel(long timestamp, String label) {
		this.timestamp = timestamp;
		this.label = label;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public String getLabel() {
		return label;
	}
	static class TimestampComparator implements Comparator{
    	
		/**
		 * Compares instead of subtracting, because the difference of two longs can overflow or not
		 * fit an int; equal timestamps give 0.
		 */
		public int compareTimestamps(TimestampedLabel tsl1, TimestampedLabel tsl2) {
			
			if(tsl1.getTimestamp() < tsl2.getTimestamp()) {
				return -1;
			}
			else if(tsl1.getTimestamp() > tsl2.getTimestamp()) {
				return 1;
			}
			else {
				return 0;
			}
			
		}
		@Override
		public int compare(Object o1, Object o2) {
			return compareTimestamps((TimestampedLabel)o1,(TimestampedLabel)o2);
		}
    	
		
    }
		
	
}
