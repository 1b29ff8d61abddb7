/*
 * Declares what a shape must offer for its menu and placement: menu items, a size test, touch
 * start and drawing.
 */
package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;

public interface ShapeMenu {
     /**
      * Each item carries a fixed integer from 0 to 2, read through getValue.
      */
     enum MenuItem2 {
        MenuItemDone (0),
        MenuItemDelete (1),
        MenuItemEdit (2);


        private int value;
        MenuItem2(int value) {
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }

     ArrayList<MenuItem2> getMenuItems();

     boolean isBigEnough();

     boolean onTouchStart(PointF pt, long timestamp, View view, boolean focused);

     void drawShape(Canvas canvas);
}
