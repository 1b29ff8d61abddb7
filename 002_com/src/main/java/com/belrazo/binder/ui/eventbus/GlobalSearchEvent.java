/*
 * Holds a search keyword with a time range and scope. The fields are set only by the constructors
 * and read through getters.
 */
package com.belrazo.binder.ui.eventbus;

public class GlobalSearchEvent
{
    private long fromTime = 0L;
    private long toTime = 0L;
    private int searchScope = 1;
    private String keyword;

    /**
     * With only a keyword, fromTime and toTime stay 0 and searchScope stays 1.
     */
    public GlobalSearchEvent(String keyword) {
        this.keyword = keyword;
    }

    /**
     * The arguments are stored as given, with no range or scope checks.
     */
    public GlobalSearchEvent(String keyword, long fromTime, long toTime, int searchScope) {
        this.keyword = keyword;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.searchScope = searchScope;
    }

    /**
     * @return the fromTime
     */
    public long getFromTime()
    {
        return fromTime;
    }

    /**
     * @return the toTime
     */
    public long getToTime()
    {
        return toTime;
    }

    public int getSearchScope() {
        return searchScope;
    }

    public String getKeyword() {
        return keyword;
    }
}
