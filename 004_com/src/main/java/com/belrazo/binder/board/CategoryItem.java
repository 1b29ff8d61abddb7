package com.belrazo.binder.board;

import com.belrazo.proto.Protocol.CategoryProto;

/**
 * This class wraps the protocol buffer of category data structure.
 */
public class CategoryItem {

	private CategoryProto category;

	/**
	 * Set only by markRemoved. Nothing here clears it.
	 */
	private boolean removed;

	/**
	 * Set by setVirtual for a category that only this client shows (the conversation category).
	 */
	private boolean virtual;

	/**
	 * Default constructor.
	 */
	public CategoryItem() {
	}

	/**
	 * Set the category data of the category item.
	 * 
	 * @param category
	 */
	public void setCategory(CategoryProto category) {
		this.category = category;
	}

	/**
	 * Get the id of the category. Id 0 is the default category.
	 * 
	 * @return
	 */
	public long getCategoryId() {
		long ret = 0;
		if (null != category) {
			ret = category.getId();
		}
		return ret;
	}

	public boolean isDefault() {
		return getCategoryId() == 0;
	}

	/**
	 * Mark the category item as virtual: it is not stored on the server.
	 */
	public void setVirtual() {
		virtual = true;
	}

	/**
	 * The default and the virtual categories cannot be renamed or deleted.
	 * 
	 * @return
	 */
	public boolean isReadOnly() {
		return isDefault() || virtual;
	}

	/**
	 * Mark the category item to be removed.
	 */
	public void markRemoved() {
		removed = true;
	}

	/**
	 * Get the number of the boards of the category.
	 * 
	 * @return
	 */
	public long getBoardCount() {
		long ret = 0;
		if (null != category) {
			ret = category.getBoardCount();
		}
		return ret;
	}

	/**
	 * Check whether category is empty.
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		// With no category data the item is not empty, even though getBoardCount returns 0.
		boolean ret = false;
		if (null != category) {
			ret = (0 == category.getBoardCount());
		}
		return ret;
	}

	/**
	 * Check whether category is removed.
	 * 
	 * @return
	 */
	public boolean isRemoved() {
		return removed;
	}

	/**
	 * Get the name of the category item.
	 * 
	 * @return
	 */
	public String getName() {
		String ret = null;
		if (null != category) {
			ret = category.getName();
		}
		return ret;
	}

	/**
	 * Compare to others
	 * 
	 * @param other
	 * @return if return value < 0, "this" item should be ahead of the "other". If return value ==
	 *         0, "this" item should be the same order of the "other" If return value >
	 *         0, "other" item should be ahead of "this".
	 */
	public int compareTo(CategoryItem other) {
		// Nameless items come first, then "Undefined category", then the rest by name ignoring
		// case. A null other gives 1.
		if (getName() == null)
			return -1;
		if (other == null || other.getName() == null)
			return 1;

		if ("Undefined category".equals(getName()))
			return -1;
		if ("Undefined category".equals(other.getName()))
			return 1;

		return getName().compareToIgnoreCase(other.getName());
	}
}
