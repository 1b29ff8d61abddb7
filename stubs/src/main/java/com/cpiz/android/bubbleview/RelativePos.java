// Stand-in for BubbleView (com.cpiz.android.bubbleview), which no registry serves: a plain popup
// beside an anchor view, without the bubble's drawn arrow.
package com.cpiz.android.bubbleview;

public class RelativePos {
    /** Horizontal: 0 center, 1 to the left, 2 aligned left, 3 aligned right, 4 to the right. */
    final int horizontalRelate;
    /** Vertical: 0 center, 1 above, 2 aligned top, 3 aligned bottom, 4 below. */
    final int verticalRelate;

    public RelativePos(int horizontalRelate, int verticalRelate) {
        this.horizontalRelate = horizontalRelate;
        this.verticalRelate = verticalRelate;
    }
}
