// Stand-in for Skeleton (com.ethanhua.skeleton), which no registry serves: while shown, the
// bound view is swapped in its parent for the skeleton layout (without the shimmer).
package com.ethanhua.skeleton;

import android.view.View;

public final class Skeleton {
    private Skeleton() {
    }

    public static ViewSkeletonScreen.Builder bind(View view) {
        return new ViewSkeletonScreen.Builder(view);
    }
}
