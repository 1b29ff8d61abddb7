/*
 * Holds a shared default aspect ratio of 4:3 for the package.
 */
package com.google.android.cameraview;

/* package */interface c {

    AspectRatio a = AspectRatio.of(4, 3);
}
