// Stand-in for Skeleton (com.ethanhua.skeleton), which no registry serves: while shown, the
// bound view is swapped in its parent for the skeleton layout (without the shimmer).
package com.ethanhua.skeleton;

public interface SkeletonScreen {
    void show();

    void hide();
}
