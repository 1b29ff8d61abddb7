/*
 * Supplies a fixed row for mobile contacts. onCreateView inflates the row and keeps it in
 * rootView, and onViewCreated then sets its logo and title, so onViewCreated must run after
 * onCreateView.
 */
package com.belrazo.binder.ui.provider;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.common.framework.R;

public class DeviceContactsProviderImpl implements ContactServiceProvider {
    private View rootView;

    @Override
    public void initialize(MvpPresenter presenter) {

    }

    @Override
    public View onCreateView(Fragment fragment, final LayoutInflater inflater) {
        // With a null parent, layout_ attributes on the layout's root element are not applied.
        rootView = inflater.inflate(R.layout.item_other_contact_list, null);
        return rootView;
    }

    @Override
    public void onViewCreated() {
        RoundedImageView riv = (RoundedImageView) rootView.findViewById(R.id.iv_logo);
        riv.setBackgroundResource(R.drawable.contacts_cell_phone);
        TextView tv = (TextView) rootView.findViewById(R.id.tv_title);
        tv.setText(R.string.Mobile_Contacts);
    }

    @Override
    public void onViewDestroyed() {

    }
}
