package com.belrazo.binder.ui.call.uc.dialpad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrazo.binder.model.vo.UserContactSearchItem;

/**
 * The contacts whose numbers match the digits dialled so far: each row shows the contact's name
 * and the number that matched.
 */
public class DialpadChooserAdapter extends ArrayAdapter<UserContactSearchItem> {

    public DialpadChooserAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        UserContactSearchItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
        String number = item.getPhoneNum();
        if (item.isWorkPhoneNumMatched()) {
            number = item.getWorkPhoneNum();
        } else if (item.isExtPhoneNumMatched()) {
            number = item.getExtPhoneNum();
        }
        ((TextView) view.findViewById(android.R.id.text2)).setText(number);
        return view;
    }
}
