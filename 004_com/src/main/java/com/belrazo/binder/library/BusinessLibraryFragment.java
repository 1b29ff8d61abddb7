/*
 * Shows the business library tab and, on first creation, nests a binder grid for the current
 * category inside the layout's binders_hold container. The fragment stays registered on the event
 * bus from onCreate until onDestroy, so it receives page events during that whole span. A tap on
 * the slide button posts a board event. Page events with codes 3, 8 or 10 close any progress
 * dialog and may open an upgrade dialog.
 */
package com.belrazo.binder.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorDialogs;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.UpgradeDialogFragment;
import com.belrazo.binder.h.BaseFragment2;
import com.belrazo.binder.binderlist.BinderGridFragment;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.ui.search.global.GlobalSearchActivity;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.widget.ProgressDialogs;

public class BusinessLibraryFragment extends BaseFragment2 implements View.OnClickListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the child fragment manager restores the nested grid itself, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            //create nested BinderFragment
            ContactItem item = CategoryManager.getInstance().getCurrentCategory();
            // With no current category, nothing is added and the container stays empty.
            if (item != null) {
                Fragment binder = BinderGridFragment.newInstance((int) item.getContactId());
                FragmentUtils.addFragment(getChildFragmentManager(), binder, null, R.id.binders_hold);
            }
        }
        // Runs on every creation, restored or not; the matching unregister in onDestroy keeps
        // registrations from piling up.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tab_business_library, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // There is no null check, so the inflated layout must contain this button.
        View naView = view.findViewById(R.id.nav_slide_button);
        naView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.nav_slide_button) {
            BoardEvent event = new BoardEvent(168);
            EventBusHolder.getBus().post(event);
        } else if (id == R.id.nav_search_button) {
            Intent intent = new Intent(getActivity(), GlobalSearchActivity.class);
            intent.putExtra("global_search_from", "BINDER_LIST");
            getActivity().startActivity(intent);
        }
    }


    private void showEventDialog(int code, String message) {
        Bundle args = new Bundle();
        // Only when putLimitMessage returns true is a dialog shown, built from the arguments it
        // filled in from the code and message.
        if (ErrorDialogs.putLimitMessage(ApplicationDelegate.getContext(), code, message, args)) {
            UpgradeDialogFragment fragment = (UpgradeDialogFragment) UpgradeDialogFragment.newInstance(args);
            fragment.show(getFragmentManager(), null);
        }
    }

    @com.squareup.otto.Subscribe
    public void onBoardListViewEvent(PageEvent event) {
        // Any other code is ignored; the event's flags act as the dialog code and its tag as the
        // message.
        switch (event.getCode()) {
            case 3:
            case 8:
            case 10:
                ProgressDialogs.dismiss();
                showEventDialog(event.getFlags(), event.getTag());
                break;
        }
    }

}
