/*
 * Single-method callback that hands an implementer a changed Matrix.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.graphics.Matrix;

public interface MatrixListener {

    void onMatrixChanged(Matrix matrix);
}
