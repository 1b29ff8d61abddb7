package com.belrazo.binder.page;

/**
 * Page-wide state read by SvgCanvasView: while busy, taps on the page are ignored. Nothing in
 * this client marks it busy, so taps are always handled.
 */
public class PageController {

    private static PageController instance = new PageController();

    private boolean busy = false;

    public static PageController getInstance() {
        return instance;
    }

    public boolean isBusy() {
        return busy;
    }
}
