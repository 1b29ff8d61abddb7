/*
 * Settings table for a binder that extends BinderInfoBaseAdapter with enabling that depends on
 * edit rights and with checkbox rows. cellViewForRow first lets the base class bind the row, then
 * applies the enabled state and per-row checkbox handling. Each checkbox carries its IndexPath as
 * a tag so onCheckedChanged can map a toggle back to its row id.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableCellView;

public class BinderSettingsAdapter extends BinderInfoBaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private UITableCellItem primaryItem;
    private UITableCellItem secondaryItem;

    public BinderSettingsAdapter(BinderSettingsProvider provider) {
        super(provider);
    }


    @Override
    public void createGroup1() {
    }

    @Override
    public void updateInfo(boolean editor) {
        if (primaryItem != null) {
            primaryItem.setEnabled(editor);
            primaryItem.setAccessory(editor ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
        if (secondaryItem != null) {
            secondaryItem.setEnabled(editor);
            secondaryItem.setAccessory(editor ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
    }

    @Override
    public UITableHeaderItem headerItemForGroup(Context context, IndexPath indexPath) {
        return new UITableHeaderItem();
    }

    @Override
    public UITableCellView cellViewForRow(Context context, IndexPath indexPath, UITableCellItem cellItem, UITableCellView convertView) {
        // Base binding runs first, so the settings below override its accessory, visibility and
        // colours for their rows.
        UITableCellView cellView = super.cellViewForRow(context, indexPath, cellItem, convertView);
        cellView.setEnabled(cellItem.isEnabled());
        int itemId = super.getItemId(indexPath);
        switch (itemId) {
            case ROW_PUSH_NOTIFICATION_ON:
                cellView.getCheckBox().setTag(indexPath);
                cellView.getCheckBox().setOnCheckedChangeListener(this);
                // The notification on and off rows show the check drawable only when their item is
                // checked and hide the checkbox otherwise, so only the selected choice carries a
                // mark.
                if (cellItem.isChecked()) {
                    cellView.getCheckBox().setVisibility(View.VISIBLE);
                    cellView.getCheckBox().setButtonDrawable(R.drawable.check);
                } else {
                    cellView.getCheckBox().setVisibility(View.GONE);
                }
                break;
            case ROW_PUSH_NOTIFICATION_OFF:
                cellView.getCheckBox().setTag(indexPath);
                cellView.getCheckBox().setOnCheckedChangeListener(this);
                if (cellItem.isChecked()) {
                    cellView.getCheckBox().setVisibility(View.VISIBLE);
                    cellView.getCheckBox().setButtonDrawable(R.drawable.check);
                } else {
                    cellView.getCheckBox().setVisibility(View.GONE);
                }
                break;
            case ROW_DELETE_BINDER:
                cellView.getTitleView().setTextColor(Color.RED);
                break;
            case ROW_SEND_MESSAGES_SILENTLY:
                // The silent-send row sets the checkbox's checked state instead of showing or
                // hiding it.
                cellView.getCheckBox().setTag(indexPath);
                cellView.getCheckBox().setOnCheckedChangeListener(this);
                cellView.setChecked(cellItem.isChecked());
                break;
        }
        return cellView;
    }

    public void setNotificationsOn(boolean on) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in cellViewForRow identifies the row, and a missing tag gives -1 from
        // getItemId, which matches no case. Only ROW_PUSH_NOTIFICATION_ON is acted on, through
        // setNotificationsOn, which does nothing in this class.
        IndexPath indexPath = (IndexPath) buttonView.getTag();
        int itemId = getItemId(indexPath);
        switch (itemId) {
            case ROW_PUSH_NOTIFICATION_ON:
                setNotificationsOn(isChecked);
                break;
        }
    }
}
