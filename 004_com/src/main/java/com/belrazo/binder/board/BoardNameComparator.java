package com.belrazo.binder.board;

import java.util.Comparator;

class BoardNameComparator implements Comparator
{
	// Compares its two BoardItems for sort order.	
    // Returns a number less than, equal to, or greater than zero as 
    // the first argument is less than, equal to, or greater than
    // the second.
	public int compareBoardNames(BoardItem3 brd1, BoardItem3 brd2) 
	{
		// A null first item sorts first. Names compare ignoring case, and nameless items come
		// first.
		if(brd1 == null)
			return -1;
			
        // compare by name
        return brd1.compareByName(brd2);
    } 
	
	@Override
    public int compare(Object first, Object second) {
        // The casts throw ClassCastException for anything but BoardItem3.
        return compareBoardNames((BoardItem3)first, (BoardItem3)second);
    }
}
