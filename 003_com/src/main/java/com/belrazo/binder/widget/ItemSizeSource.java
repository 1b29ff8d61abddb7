/*
 * Supplies an item count and a width for each item position.
 */
package com.belrazo.binder.widget;

public interface ItemSizeSource {
    
    public int getItemWidth(int position);
    public int getCount();
    
}
