/*
 * Shows a `PageGroupFragment` inside a square, untitled dialog. The dialog's own arguments are
 * forwarded unchanged to the child fragment, which is added once into the `layout_sub_pages`
 * container. On start the window is resized to the shorter screen side minus 20 pixels.
 */
package com.belrazo.binder.conversation;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.util.Size;
import com.belrazo.binder.util.AppUtils;

public class SubPagesDialog extends DialogFragment {

    /**
     * The bundle becomes the dialog's arguments and is later passed as is to the child fragment.
     */
    public static SubPagesDialog newInstance(Bundle data) {
        SubPagesDialog dialog = new SubPagesDialog();
        dialog.setArguments(data);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // platform dialog theme resource id
        super.setStyle(STYLE_NO_TITLE, 16973939);

        // Added only on first creation; after a restore the child fragment manager brings the
        // child back, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            PageGroupFragment pageGroupFragment = new PageGroupFragment();
            pageGroupFragment.setArguments(getArguments());
            addChildFragment(pageGroupFragment, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        // Example: a 1080 by 1920 screen gives a 1060 by 1060 window.
        Size dimens = AppUtils.getScreenSize(ApplicationDelegate.getContext());
        int size = (int) Math.min(dimens.width, dimens.height);
        size = size - 20;
        getDialog().getWindow().setLayout(size, size);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the `layout_sub_pages` container that `addChildFragment` adds
        // into.
        return inflater.inflate(R.layout.layout_sub_pages, container, false);
    }

    /**
     * The child is put on the child back stack under the same tag as the fragment, which is null
     * in this class's only call.
     */
    private void addChildFragment(Fragment fragment, String tag) {
        if (fragment == null)
            return;

        FragmentManager fragMgr = getChildFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();
        ft.add(R.id.layout_sub_pages, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(tag);
        ft.commit();
    }

}
