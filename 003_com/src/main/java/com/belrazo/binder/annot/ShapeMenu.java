package com.belrazo.binder.annot;

public interface ShapeMenu {
     /**
      * Each menu action carries an explicit numeric code from 0 to 2.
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
}
