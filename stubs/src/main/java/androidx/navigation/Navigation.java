// Stand-in for the Navigation component (androidx.navigation), which no registry serves for the
// support library the program uses: finds the NavController of the NavHostFragment that a view
// is in.
package androidx.navigation;

import android.view.View;

public final class Navigation {
    private Navigation() {
    }

    public static NavController findNavController(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getTag() instanceof NavController) {
                return (NavController) ((View) v).getTag();
            }
        }
        throw new IllegalStateException("View " + view + " is not in a NavHostFragment");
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
