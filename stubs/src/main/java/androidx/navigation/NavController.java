// Stand-in for the Navigation component (androidx.navigation), which no registry serves for the
// support library the program uses: the controller of a NavHostFragment. It shows the graph's
// start destination in the host, goes to an action's (or a destination's) fragment with its
// arguments on the host's back stack, and goes up by popping that stack.
package androidx.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class NavController {
    private final Fragment host;
    private final int containerId;
    private final NavGraph graph;

    public NavController(Fragment host, int containerId, NavGraph graph) {
        this.host = host;
        this.containerId = containerId;
        this.graph = graph;
    }

    /** Shows the start destination, with nothing below it to go up to. */
    public void showStartDestination() {
        host.getChildFragmentManager().beginTransaction()
                .replace(containerId, fragment(graph.getStartDestination(), null))
                .commit();
    }

    /** False at the start destination, which has nothing to go up to. */
    public boolean navigateUp() {
        FragmentManager fragments = host.getChildFragmentManager();
        if (fragments.getBackStackEntryCount() == 0) {
            return false;
        }
        fragments.popBackStack();
        return true;
    }

    public void navigate(int resId) {
        navigate(resId, null);
    }

    public void navigate(int resId, Bundle args) {
        int destination = graph.getActionDestination(resId);
        host.getChildFragmentManager().beginTransaction()
                .replace(containerId, fragment(destination != 0 ? destination : resId, args))
                .addToBackStack(null)
                .commit();
    }

    private Fragment fragment(int destination, Bundle args) {
        String className = graph.getFragmentClassName(destination);
        if (className == null) {
            throw new IllegalArgumentException("navigation destination "
                    + host.getResources().getResourceName(destination) + " is unknown to this NavController");
        }
        return Fragment.instantiate(host.getContext(), className, args);
    }
}
