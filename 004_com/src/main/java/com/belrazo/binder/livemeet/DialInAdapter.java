package com.belrazo.binder.livemeet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrazo.protocol.Protocol;
import com.belrazo.binder.R;

import java.util.List;

/**
 * Rows that show the location and number of each dial-in entry.
 */
public class DialInAdapter extends ArrayAdapter<Protocol.DialInNumber> {

    public DialInAdapter(Context context, List<Protocol.DialInNumber> dialIns) {
        // Resource id 0 is never used, because getView inflates dial_in_item itself.
        super(context, 0, dialIns);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Protocol.DialInNumber dial = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dial_in_item, parent, false);
        }
        // Lookup view for data population
        TextView tvLocation = (TextView) convertView.findViewById(R.id.tv_location);
        TextView tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
        // Populate the data into the template view using the data object
        tvLocation.setText(dial.getLocation());
        tvNumber.setText(dial.getNumber());
        // Return the completed view to render on screen
        return convertView;
    }
}
