/*
 * Turns the binder picker into a forwarding picker: tapping a row does not open the board but
 * posts a Message with code 154 on the event bus, carrying the board as its reply target and this
 * fragment's arguments, and then closes the activity. The lifecycle overrides only call the
 * superclass. isOtherBinders returning true selects the "Other Binders" label and the flag passed
 * to getSelectableUsers.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;

public class SelectBinderForwardFragment extends SelectBinderFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected boolean isOtherBinders() {
        return true;
    }

    @Override
    protected void loadBinders() {
        super.loadBinders();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A null item at the tapped position ends the click without posting anything.
        BoardItem3 board = (BoardItem3) getListAdapter().getItem(position);
        if (board == null) {
            return;
        }

        Message e = new Message(154);
        e.setReplyTo(board);
        // Passing the same arguments on lets the receiver see the options this picker was started
        // with.
        e.setBundle(getArguments());
        EventBus.getInstance().post(e);
        AppUtils.finishActivity(getActivity());
    }

}
