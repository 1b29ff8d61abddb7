package com.belrazo.binder.sliding;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.board.UserProfileModel;

/**
 * The list in the left sliding panel; a tapped row is passed on to the listener by position.
 */
public class BaseSlidingFragment extends ListFragment {

    public interface SelectionListener {
        void onItemSelected(int position);
    }

    private SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Row 0 is the header, the signed-in user's name; the others stand at the positions that
     * MainActivity.onItemSelected reads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().setBackgroundResource(R.color.color_white);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] {
                UserProfileModel.getInstance().getUserName(), getString(R.string.Binders), getString(R.string.To_Do_),
                getString(R.string.Shelf), getString(R.string.Meet), getString(R.string.Settings), getString(R.string.Contacts)}));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }
}
