// Stand-in for the Navigation component (androidx.navigation), which no registry serves for the
// support library the program uses: with no navigation graph host, going up is a back press
// of the hosting activity, and a graph action has no destination to go to.
package androidx.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public final class Navigation {
    private Navigation() {
    }

    public static NavController findNavController(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            throw new IllegalStateException("View " + view + " is not in an activity");
        }
        return new NavController((Activity) context);
    }

    public static View.OnClickListener createNavigateOnClickListener(final int resId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findNavController(view).navigate(resId);
            }
        };
    }
}
