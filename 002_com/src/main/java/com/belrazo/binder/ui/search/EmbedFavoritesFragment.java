/*
 * Shows the favorites list stacked inside the search screen, adding its own action bar from a
 * ViewStub with a Bookmarks title and a left button that pops this fragment off the back stack
 * that holds it.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class EmbedFavoritesFragment extends FavoritesFragment {

    private void onBack() {
        FragmentManager fragmentManager = getFragmentManager();
        // Pops the top entry of the manager that holds this fragment; when it was added by
        // AbsSearchFragment.clickOnStarredItems, that is the search fragment's child back stack.
        fragmentManager.popBackStack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewStub stub = (ViewStub) view.findViewById(R.id.stub_actionbar);
        // A ViewStub can be inflated only once; the bar is inflated before super.onViewCreated
        // builds the list.
        View actionLayout = stub.inflate();
        actionLayout.findViewById(R.id.btn_left_text).setOnClickListener(this);
        TextView titleView = (TextView) actionLayout.findViewById(R.id.tv_title);
        titleView.setText(R.string.Bookmarks);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            onBack();
        }
    }
}
