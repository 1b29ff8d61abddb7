package com.belrazo.binder.search;

import com.belrazo.binder.board.BoardBase;

/**
 * Node in the search result tree.
 */
public class SearchItem {
    /**
     * Types used to identify section and items
     */
    public static enum SectionType {
        SectionContact,
        SectionBinder,
    }
    /**
     * Each explicit value equals the constant's ordinal, from ItemNone at 0 to ItemMaxId at 8.
     */
    public static enum ItemType {
        ItemNone(0),
        ItemContact(1),
        ItemBinder(2),
        ItemBinderFeed(3),
        ItemBinderTodo(4),
        ItemBinderPage(5),
        ItemBinderUser(6),
        ItemBinderSearchRoot(7),
        ItemMaxId(8);
        private int value;
        private ItemType(int value){
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public static enum ItemState {
        ItemInitial, ItemReadyToLoad, ItemLoading, ItemLoaded,
    }

    private int itemId;
    private String name;
    private boolean selected;
    private boolean hasResults;
    public SectionType section;
    public ItemType type;
    public ItemState state;
    public SearchItem parent;

    private int pageSize;
    private int limit;
    public int count;
    public String text;
    public Object payload;
    public BoardBase resource;
    private boolean visible;

    /**
     * Keeps hasResults in step with count. For example, 0 gives false and 3 gives true. Assigning
     * the public count field directly skips this.
     */
    public void setCount(int count) {
        this.count = count;
        setHasResults(count > 0);
    }

    public boolean isLoading() {
        return this.state == ItemState.ItemLoading;
    }

    public boolean isReadyToLoad() {
        return this.state == ItemState.ItemReadyToLoad;
    }

    public boolean isLoaded() {
        return this.state == ItemState.ItemLoaded;
    }

    /**
     * Constructor
     * @param itemId item id
     * @param name description string
     * @param isSelected if this node should be selected
     * @param hasResults if this node has items
     */
    public SearchItem(int itemId, String name, boolean isSelected, boolean hasResults, int pageSize, int limit, boolean isVisible) {
        this.itemId = itemId;
        this.name = name;
        this.selected = isSelected;
        this.hasResults = hasResults;
        this.pageSize = pageSize;
        this.limit = limit;
        this.visible = isVisible;
    }

    /**
     * Gets the item id.
     */
    public int getItemId() {
        return itemId;
    }

    /**
	 * Get the name
	 *
	 * @return The name of the item
	 */
    public String getName() {
        return name;
    }

    /**
     * Set the name
     *
     * @param name
     *            The name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Uses the current count, so call setCount first. For example, "Binders" with count 3 becomes
     * "Binders(3)", with no space added.
     */
    public void setNameWithCount(String name) {
        this.setName(String.format("%1$s(%2$d)", name, count));
    }
    public boolean isHasResults() {
        return hasResults;
    }

    public void setHasResults(boolean hasResults) {
        this.hasResults = hasResults;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getLimit() {
        return limit;
    }
    public void setLimit(int limit) {
        this.limit = limit;
    }
    public boolean isVisible() {
        return visible;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }


}
