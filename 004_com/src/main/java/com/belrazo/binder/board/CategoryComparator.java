package com.belrazo.binder.board;

import java.util.Comparator;

class CategoryComparator implements Comparator {
	// Compares its two Category for order. Returns a number less than, equal
	// to, or greater than zero as the first argument is less than, equal to,
	// or greater than the second.
	public int compareCategories(CategoryItem cat1, CategoryItem cat2) {
		// A null first argument sorts first. A null second argument is left to
		// CategoryItem.compareTo.
		if (cat1 == null)
			return -1;

		return cat1.compareTo(cat2);
	}

	@Override
	public int compare(Object first, Object second) {
		// The casts throw ClassCastException for anything but CategoryItem.
		return compareCategories((CategoryItem) first, (CategoryItem) second);
	}

}
