// Stand-in for the Navigation component (androidx.navigation), which no registry serves for the
// support library the program uses: with no navigation graph host, going up is a back press
// of the hosting activity, and a graph action has no destination to go to.
package androidx.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NavController {
    private static final String TAG = "NavController";

    private final Activity activity;

    NavController(Activity activity) {
        this.activity = activity;
    }

    public boolean navigateUp() {
        activity.onBackPressed();
        return true;
    }

    public void navigate(int resId) {
        navigate(resId, null);
    }

    public void navigate(int resId, Bundle args) {
        Log.w(TAG, "no navigation graph: action " + resId + " is not followed");
    }
}
