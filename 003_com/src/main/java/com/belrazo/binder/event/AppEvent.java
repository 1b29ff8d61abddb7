package com.belrazo.binder.event;

import android.os.Bundle;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.g.BoardEvent;

import java.util.List;

/**
 * The board event that the page pickers and the signature and clip screens post on the bus: the
 * code, the launching arguments as its bundle, and a payload (the file path, or the chosen pages
 * with their groups expanded) in the value slot that the page view reads.
 */
public class AppEvent extends BoardEvent {
    public int requestId;
    /**
     * The selection as the user made it; groups stay unexpanded here.
     */
    public List<PageItem> selectedPages;
    public List<PageGroupItem> groups;

    public AppEvent(int code) {
        super(code);
    }

    public void setExtras(Bundle extras) {
        setBundle(extras);
    }

    public void setPages(List<PageItem> pages) {
        setValue(pages);
    }

    public void setFilePath(String filePath) {
        setValue(filePath);
    }
}
