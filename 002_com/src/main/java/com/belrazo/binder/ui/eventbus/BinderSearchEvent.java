package com.belrazo.binder.ui.eventbus;

/**
 * Posted on the bus when the keyword of a search inside a binder is entered; the result lists
 * search with it.
 */
public class BinderSearchEvent
{
    private String keyword;

    public BinderSearchEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
