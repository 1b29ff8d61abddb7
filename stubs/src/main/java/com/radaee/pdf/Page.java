// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class Page {
    public class Annotation {
    }

    final float width;
    final float height;

    Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Paints the page: a plain engine has no content to draw, so the page stays white. */
    public boolean RenderToBmp(Bitmap bitmap, Matrix matrix) {
        bitmap.eraseColor(0xFFFFFFFF);
        return true;
    }

    public void Close() {
    }
}
