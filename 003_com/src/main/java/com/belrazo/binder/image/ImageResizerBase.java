/*
 * An empty abstract base type, with no members, that ImageResizer extends.
 */
package com.belrazo.binder.image;

public abstract class ImageResizerBase {
}
