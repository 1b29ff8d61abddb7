/*
 * Lists dial-in phone numbers by location and marks the row that matches the location and number
 * chosen at construction. newView inflates a row and stores a ViewHolder in its tag, and bindView
 * takes that holder back from the tag to fill the row for each position.
 */
package com.belrazo.binder.ui.meet.telephony;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MxSession;

public class DialInListAdapter extends EnhancedArrayAdapter<PhoneNumberInfo> {
    private String location;
    private String number;

    public DialInListAdapter(Context context, String location, String number) {
        super(context);
        this.location = location;
        this.number = number;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        PhoneNumberInfo numberInfo = getItem(position);
        // The tag is the holder set in newView, so no view lookup happens per bind.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(numberInfo);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dial_in_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.locationView = (TextView) view.findViewById(R.id.tv_location);
        holder.selectView = (ImageView) view.findViewById(R.id.iv_select);
        view.setTag(holder);
        return view;
    }

    private class ViewHolder {
        public TextView locationView;
        public ImageView selectView;

        public void bind(PhoneNumberInfo numberInfo) {
            locationView.setText(numberInfo.location);
            // Both location and number must match: the same location with a different number
            // leaves the mark hidden. Android's TextUtils.equals treats two nulls as equal.
            selectView.setVisibility(TextUtils.equals(numberInfo.location, location) &&
                    TextUtils.equals(numberInfo.number, number)? View.VISIBLE : View.GONE);
        }
    }
}
