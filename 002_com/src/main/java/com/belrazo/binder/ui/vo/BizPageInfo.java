/*
 * Keeps the state of one list of ContactInfo items that is filled in pages. The state covers a
 * title, a start position, a load-more flag, the BizGroupUnit in view, the gathered items, the
 * search and sort flags, and the search keywords. Callers append pages through addAll and empty
 * the list through clearListData. The list is created at construction and has no setter. Every
 * other field starts empty, zero, false or null.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BizGroupUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Biz Search Page Info
 *
 */
public class BizPageInfo {

    private String title = "";
    private int start = 0;
    private boolean loadMoreEnable = false;
    private BizGroupUnit groupUnit = null;
    private List<ContactInfo> listData = new ArrayList<ContactInfo>();
    private boolean search = false;
    private String keywords = "";
    private boolean sort = false;

    public BizPageInfo() {

    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public boolean isLoadMoreEnable() {
        return loadMoreEnable;
    }

    public void setIsLoadMoreEnable(boolean loadMoreEnable) {
        this.loadMoreEnable = loadMoreEnable;
    }

    public BizGroupUnit getGroupUnit() {
        return groupUnit;
    }

    public void setGroupUnit(BizGroupUnit groupUnit) {
        this.groupUnit = groupUnit;
    }

    /**
     * Returns the live list rather than a copy, so changes the caller makes show up here.
     */
    public List<ContactInfo> getListData() {
        return listData;
    }

    /**
     * Appends to the current items. A null argument makes ArrayList.addAll throw a
     * NullPointerException.
     */
    public void addAll(List<ContactInfo> data) {
        if (null != listData) {
            listData.addAll(data);
        }
    }

    public void clearListData() {
        if (null != listData) {
            listData.clear();
        }
    }

    public boolean isSearch() {
        return search;
    }

    public void setIsSearch(boolean search) {
        this.search = search;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSort() {
        return sort;
    }

    public void setIsSort(boolean sort) {
        this.sort = sort;
    }

}
