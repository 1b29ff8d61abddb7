/*
 * Builds the notification table for a binder's settings: group1 holds two rows, All Activities (id
 * 3) and Nothing (id 4). The two rows act as a radio pair. Checking the All Activities checkbox
 * calls setNotificationsOn, which flips both rows and tells the provider whether notifications are
 * off. cellViewForRow styles rows by id, and updateInfo enables or disables the send-notify rows
 * according to writeFlag.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableCellView;

import java.util.ArrayList;

public class BinderSettingsAdapter extends BinderInfoBaseAdapter implements CompoundButton.OnCheckedChangeListener {
    private BinderSettingsProvider provider;

    private UITableCellItem allActivitiesItem;
    private UITableCellItem nothingItem;

    private UITableCellItem sendNotifyItem;
    private UITableCellItem sendNotifyDetailItem;

    public BinderSettingsAdapter(BinderSettingsProvider provider) {
        super(provider);
        this.provider = provider;
    }

    @Override
    public void createGroup1() {
        // group1 is created only when it is still null; the two rows are then appended to it.
        if (null == super.group1) {
            super.group1 = new ArrayList<UITableCellItem>();
        }

        // ALL activities
        allActivitiesItem = new UITableCellItem();
        allActivitiesItem.setAccessory(AccessoryType.NONE);
        allActivitiesItem.setTitleResId(R.string.All_Activities);
        // Ids 3 and 4 are the values cellViewForRow and onCheckedChanged switch on.
        allActivitiesItem.setId(3);
        super.group1.add(allActivitiesItem);

        // Nothing
        nothingItem = new UITableCellItem();
        nothingItem.setAccessory(AccessoryType.NONE);
        nothingItem.setTitleResId(R.string.Nothing);
        nothingItem.setId(4);
        super.group1.add(nothingItem);

        groups.add(group1);
    }

    @Override
    public void updateInfo(boolean writeFlag) {
        // When writeFlag is false, each existing row is disabled and loses its disclosure
        // accessory; rows that were never set are skipped. For example, updateInfo(false) sets
        // enabled to false and the accessory to NONE.
        if (sendNotifyItem != null) {
            sendNotifyItem.setEnabled(writeFlag);
            sendNotifyItem.setAccessory(writeFlag ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
        if (sendNotifyDetailItem != null) {
            sendNotifyDetailItem.setEnabled(writeFlag);
            sendNotifyDetailItem.setAccessory(writeFlag ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
    }

    @Override
    public UITableHeaderItem headerItemForGroup(Context context, IndexPath indexPath) {
        UITableHeaderItem headerItem = new UITableHeaderItem();

        // Only group index 0 gets a title; other groups get a header item with no title set.
        if (indexPath.getGroup() == 0) {
            headerItem.setTitle(ApplicationDelegate.getString(R.string.SEND_ME_NOTIFICATIONS_FOR));
        }

        return headerItem;
    }

    @Override
    public UITableCellView cellViewForRow(Context context, IndexPath indexPath, UITableCellItem item, UITableCellView convertView) {
        UITableCellView cellView = super.cellViewForRow(context, indexPath, item, convertView);
        // The item's enabled state is applied on every call, including to a reused convertView.
        cellView.setEnabled(item.isEnabled());

        int itemId = super.getItemId(indexPath);
        switch (itemId) {
            // For the two radio rows, the checkbox appears as a check mark only on the checked row
            // and is hidden otherwise. The IndexPath tag lets onCheckedChanged find the row.
            case 3:
                cellView.getCheckBox().setTag(indexPath);
                cellView.getCheckBox().setOnCheckedChangeListener(this);

                if (item.isChecked()) {
                    cellView.getCheckBox().setVisibility(View.VISIBLE);
                    cellView.getCheckBox().setButtonDrawable(R.drawable.check);
                } else {
                    cellView.getCheckBox().setVisibility(View.GONE);
                }
                break;

            case 4:
                cellView.getCheckBox().setTag(indexPath);
                cellView.getCheckBox().setOnCheckedChangeListener(this);

                if (item.isChecked()) {
                    cellView.getCheckBox().setVisibility(View.VISIBLE);
                    cellView.getCheckBox().setButtonDrawable(R.drawable.check);
                } else {
                    cellView.getCheckBox().setVisibility(View.GONE);
                }
                break;

            // Id 10 shows an ordinary checkbox bound to the item's checked state; id 8 only gets a
            // red title.
            case 10:
                cellView.getCheckBox().setTag(indexPath);
                cellView.getCheckBox().setOnCheckedChangeListener(this);
                cellView.setChecked(item.isChecked());
                break;

            case 8:
                cellView.getTitleView().setTextColor(Color.RED);
                break;
        }

        return cellView;
    }

    public boolean isNotificationsOn() {
        // Returns false until createGroup1 has built the rows.
        if (allActivitiesItem != null) {
            return allActivitiesItem.isChecked();
        }

        return false;
    }

    public void setNotificationsOn(boolean on) {
        if (allActivitiesItem != null && nothingItem != null) {
            // Returns early when the requested state is already selected. With All Activities
            // checked, setNotificationsOn(true) does nothing, while setNotificationsOn(false)
            // checks Nothing, unchecks All Activities and calls setSendNotificationOff(true). When
            // the rows do not exist, the provider is still told.
            if ((on && allActivitiesItem.isChecked()) || (!on && nothingItem.isChecked())) {
                return;
            }

            allActivitiesItem.setChecked(on);
            nothingItem.setChecked(!on);
        }

        provider.setSendNotificationOff(!on);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        IndexPath indexPath = (IndexPath) compoundButton.getTag();
        int itemId = getItemId(indexPath);

        // Only the All Activities checkbox changes the setting. The checkboxes for ids 4 and 10
        // also have this listener, but their changes are ignored here.
        if (itemId == 3) {
            setNotificationsOn(isChecked);
        }
    }
}
