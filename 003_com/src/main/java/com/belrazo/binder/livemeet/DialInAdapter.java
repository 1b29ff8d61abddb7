package com.belrazo.binder.livemeet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.board.BoardProto.BoardMember;

import java.util.List;

public class DialInAdapter extends ArrayAdapter<BoardMember> {

    public DialInAdapter(Context context, List<BoardMember> telephonyNumbers) {
        // Resource id 0 is passed because getView always inflates dial_in_item itself.
        super(context, 0, telephonyNumbers);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Get the data item for this position
        BoardMember email = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the
        // view
        if (view == null) {
            // attachToRoot is false because the ListView adds the row itself; a non-null view is
            // recycled as is.
            view = LayoutInflater.from(getContext()).inflate(R.layout.dial_in_item, parent, false);
        }

        // Lookup view for data population
        TextView location = (TextView) view.findViewById(R.id.tv_location);
        TextView number = (TextView) view.findViewById(R.id.tv_number);
        // Populate the data into the template view using the data object
        location.setText(email.getEmail());
        number.setText(email.getName());

        return view;
    }

}
