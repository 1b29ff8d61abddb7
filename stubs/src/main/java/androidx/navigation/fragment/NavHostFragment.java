// Stand-in for the Navigation component (androidx.navigation), which no registry serves for the
// support library the program uses: the fragment that hosts a navigation graph (the layout's
// app:navGraph). It shows the graph's destinations in its own view, one at a time, and its view
// carries its NavController, which Navigation.findNavController finds from any view inside it.
package androidx.navigation.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;
import androidx.navigation.NavGraph;

public class NavHostFragment extends Fragment {
    private int graphResId;
    private int containerId;
    private NavController navController;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        int navGraphAttr = context.getResources().getIdentifier("navGraph", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {navGraphAttr});
        graphResId = a.getResourceId(0, 0);
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the destinations' container, inside the view that the layout's <fragment> tag gives its id
        FrameLayout destinations = new FrameLayout(inflater.getContext());
        if (containerId == 0) {
            containerId = View.generateViewId();
        }
        destinations.setId(containerId);
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.addView(destinations, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (navController == null) {
            navController = new NavController(this, containerId, NavGraph.inflate(inflater.getContext(), graphResId));
        }
        view.setTag(navController);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(containerId) == null) {
            navController.showStartDestination();
        }
    }
}
