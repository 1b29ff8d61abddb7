/*
 * Header model: an observable cell model whose title starts out null.
 */
package com.belrazo.binder.widget.uitableview.c;

public class CellInfo extends ObservableCellModel {
    public CellInfo() {
        super(null);
    }
}
