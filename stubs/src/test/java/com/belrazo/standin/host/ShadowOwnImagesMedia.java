/*
 * Host set-up (tests only): a Robolectric shadow of MediaStore.Images.Media that leaves it its own
 * code. Robolectric's default shadow answers getBitmap with a blank 100x100 bitmap whatever the
 * picture; a device reads the picture from the content resolver's stream and decodes it, which the
 * framework's own getBitmap does. Set in robolectric.properties.
 */
package com.belrazo.standin.host;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowOwnImagesMedia {
}
