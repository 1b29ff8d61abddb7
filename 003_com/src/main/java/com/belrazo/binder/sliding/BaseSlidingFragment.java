package com.belrazo.binder.sliding;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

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

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }
}
