// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.pdf;

public class Matrix {
    final float scaleX;
    final float scaleY;
    final float x0;
    final float y0;

    public Matrix(float scaleX, float scaleY, float x0, float y0) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.x0 = x0;
        this.y0 = y0;
    }

    public void Destroy() {
    }
}
