/*
 * Declares a pluggable parser that turns recurrence rules and a time window into a long array.
 */
package com.belrazo.isdk.core;

public interface IcalParser {
    public long[] parse(String timezone, String rrules, String exdates, long timestamp, long from, long until, boolean inclusive);
}
