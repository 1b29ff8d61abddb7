/*
 * Host set-up (tests only): a Robolectric shadow of the framework's DrawableInflater. A Resources
 * made with the public (AssetManager, DisplayMetrics, Configuration) constructor, as the program's
 * MXResources is, gets the system class loader, which under the test JVM holds the uninstrumented
 * android-all jar; the inflater then loads framework drawables (a default ProgressBar's
 * AnimationScaleListDrawable) outside Robolectric's sandbox. This shadow hands the inflater the
 * sandbox's class loader instead, as a device's Resources would have the app's. Set in
 * robolectric.properties.
 */
package com.belrazo.standin.host;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, res),
                ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
    }
}
