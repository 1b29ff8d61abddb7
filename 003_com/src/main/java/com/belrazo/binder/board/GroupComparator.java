/*
 * Orders GroupItem objects by title through compareTitle, ignoring case, with a null left operand
 * sorting first.
 */
package com.belrazo.binder.board;

import java.util.Comparator;

class GroupComparator implements Comparator {
	public int compareItems(GroupItem left, GroupItem right) {
		// A null left item always sorts before the right one; otherwise the right item is passed
		// to compareTitle.
		return left == null? -1 : left.compareTitle(right);
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareItems((GroupItem)object1, (GroupItem)object2);
	}
}
