package com.belrazo.binder.board;

import java.util.Comparator;

class BoardComparator implements Comparator
{
	// Compares its two BoardItems for sort order.	
    // Returns a number less than, equal to, or greater than zero as 
    // the first argument is less than, equal to, or greater than
    // the second.
	public int compareBoards(BoardItem brd1, BoardItem brd2) 
	{
		// A null first item sorts first. compareTo orders by sort order, then by name.
		if(brd1 == null)
			return -1;
			
        // compare by sort order, then by name
        return brd1.compareTo(brd2);
    } 
	
	@Override
    public int compare(Object first, Object second) {
        // The casts throw ClassCastException for anything but BoardItem.
        return compareBoards((BoardItem)first, (BoardItem)second);
    }
}
