/*
 * Holds one node of a search result tree: an id, a display title, its place in the hierarchy
 * (parent id, parent reference, depth level, expanded flag), its section and item kind, a load
 * status and a payload object of any type. Setting the child count also sets the hasChild flag,
 * and the title can be rebuilt from that count. The three status checks each compare itemStatus
 * against one load state, so a node whose status was never set reports none of them.
 */
package com.belrazo.binder.ui.vo;

public class SearchResult {
    public enum E_SearchSectionType {
        SectionContact,
        SectionBinder
    }

    /**
     * Each item kind carries an int code from 0 to 10, read through getVal; ItemMaxId has the
     * highest code.
     */
    public enum E_SearchItemType {
        ItemNone(0),
        ItemContact(1),
        ItemBinder(2),
        ItemBinderFeed(3),
        ItemBinderTodo(4),
        ItemBinderPage(5),
        ItemBinderUser(6),
        ItemBinderSearchRoot(7),
        ItemBinderFile(8),
        ItemBinderTransaction(9),
        ItemMaxId(10);

        E_SearchItemType(int val) {
            value = val;
        }

        private int value;

        public int getVal() {
            return value;
        }

    }

    public enum E_SearchItemStatus {
        ItemInitial,
        ItemReadyToLoad,
        ItemLoading,
        ItemLoaded,
    }

    private int resultId;
    private String title;

    private boolean hasParent;
    private boolean hasChild;

    /**
     * The parent is kept both as an int id here and as an object reference in the public parent
     * field; the constructor and setParent set only the id.
     */
    private int parentId;
    private int level;
    private boolean expanded;

    public E_SearchItemStatus itemStatus;

    public E_SearchSectionType sectionType;
    public E_SearchItemType itemType;

    public String searchString;
    public int childCount;
    public SearchResult parent;
    public Object itemObject;

    /**
     * The public fields are not set here, so the enum fields, parent and itemObject start null and
     * childCount starts at zero.
     */
    public SearchResult(int id, String title, boolean hasParent, boolean hasChild, int parent, int level, boolean expanded) {
        this.resultId = id;
        this.title = title;
        this.hasParent = hasParent;
        this.hasChild = hasChild;
        this.parentId = parent;
        this.level = level;
        this.expanded = expanded;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * A count of 3 sets hasChild to true, while 0 or a negative count sets it to false.
     */
    public void setChildCount(int count) {
        childCount = count;
        setHasChild(childCount > 0);
    }

    public boolean isLoading() {
        return itemStatus == E_SearchItemStatus.ItemLoading;
    }

    public boolean isReadyToLoad() {
        return itemStatus == E_SearchItemStatus.ItemReadyToLoad;
    }

    public boolean isLoaded() {
        return itemStatus == E_SearchItemStatus.ItemLoaded;
    }

    public int getId() {
        return resultId;
    }

    public void setId(int id) {
        this.resultId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * With sectionText "Contacts" and childCount 4 the title becomes "Contacts(4)", so call this
     * after setChildCount to show the current number.
     */
    public void updateTitleByChildCount(String sectionText) {
        setTitle(String.format("%1$s(%2$d)", sectionText, childCount));
    }

    public boolean isHasParent() {
        return hasParent;
    }

    public void setHasParent(boolean hasParent) {
        this.hasParent = hasParent;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public int getParent() {
        return parentId;
    }

    public void setParent(int parent) {
        this.parentId = parent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
