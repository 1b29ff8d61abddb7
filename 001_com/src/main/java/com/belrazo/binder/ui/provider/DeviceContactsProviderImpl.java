/*
 * Contacts provider entry for the device's mobile contacts. onCreateView inflates the row and
 * keeps it in rootView, and onViewCreated then sets its logo and title. onViewCreated must
 * therefore come after onCreateView. initialize and onViewDestroyed do nothing.
 */
package com.belrazo.binder.ui.provider;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.widget.RoundedImageView;

public class DeviceContactsProviderImpl implements ContactServiceProvider {

    private View rootView;

    @Override
    public void initialize(MvpPresenter presenter) {

    }

    @Override
    public View onCreateView(Fragment fragment, LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.item_other_contact_list, null);

        return rootView;
    }

    @Override
    public void onViewCreated() {
        // Depends on rootView from onCreateView; called earlier, it would throw
        // NullPointerException.
        RoundedImageView ivLogo = (RoundedImageView) rootView.findViewById(R.id.iv_logo);
        ivLogo.setBackgroundResource(R.drawable.contacts_cell_phone);

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.Mobile_Contacts);
    }

    @Override
    public void onViewDestroyed() {

    }
}
