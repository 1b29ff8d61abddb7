/*
 * Builds a grouped settings table for a binder from a BinderSettingsProvider and serves it through
 * the UITableView adapter API. The constructor runs the createGroup1 hook, then createGroup2,
 * which appends one group whose rows depend on the provider, a feature flag and feature config.
 * groups is indexed by IndexPath group, and each row's id in this class is one of the ROW_
 * constants. getItemId and cellItemAt turn an IndexPath into a row, and cellViewForRow binds that
 * row's item to a reused or new cell view. Subclasses add rows and behaviour through createGroup1,
 * updateInfo and cellViewForRow.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView;

import java.util.ArrayList;
import java.util.List;

public class BinderInfoBaseAdapter extends UITableViewAdapter<UITableCellView> {

    /**
     * Row ids are stored on each item with setId and read back through getItemId. cellViewForRow
     * here and in subclasses switches on them, and -1 means no row.
     */
    public static final int ROW_BINDER_TITLE = 1;

    public static final int ROW_CATEGORY = 2;
    public static final int ROW_PUSH_NOTIFICATION_ON = 3;
    public static final int ROW_PUSH_NOTIFICATION_OFF = 4;

    public static final int ROW_SHARE_BINDER = 6;
    public static final int ROW_DUPLICATE_BINDER = 7;
    public static final int ROW_DELETE_BINDER = 8;
    public static final int ROW_DELETE_CHAT = 9;
    public static final int ROW_SEND_MESSAGES_SILENTLY = 10;
    public static final int ROW_BINDER_EMAIL_ADDRESS = 11;
    public static final int ROW_NOTIFICATIONS = 12;

    public static final int OPTION_TYPE_GROUP_CHAT = 1;
    public static final int OPTION_TYPE_BINDER = 2;

    /**
     * The outer index is the IndexPath group and the inner index the row. group1 and group2 are
     * kept as fields, but a list shows only after it is added here, which createGroup2 does for
     * group2.
     */
    protected List<List<UITableCellItem>> groups = new ArrayList<>();

    protected List<UITableCellItem> group1;

    protected List<UITableCellItem> group2;

    protected BinderSettingsProvider mDataProvider;
    /**
     * categoryItem stays null unless createGroup2 adds the category row; setCategoryTitle and the
     * ROW_CATEGORY case read it.
     */
    private UITableCellItem categoryItem;
    private UITableCellItem emailItem;
    private UITableCellItem notificationsItem;

    public BinderInfoBaseAdapter(BinderSettingsProvider provider) {
        super();

        mDataProvider = provider;
        // createGroup1 is called from this constructor, so a subclass override runs before the
        // subclass's own field initializers and constructor body.
        createGroup1();
        createGroup2();
    }

    public void updateInfo(boolean editor) {
    }

    protected void createGroup1() {

    }

    private void createGroup2() {
        group2 = new ArrayList<>();

        // Notifications is always the first row of this group; the category and email rows follow
        // only when their conditions hold. For example, a conversation with the email option
        // enabled gets Notifications, then Binder Email Address, and no Category row.
        notificationsItem = new UITableCellItem();
        notificationsItem.setId(ROW_NOTIFICATIONS);
        notificationsItem.setTitleResId(R.string.Notifications);
        group2.add(notificationsItem);

        if (!mDataProvider.isConversation() && Flaggr.getInstance().isEnabled(R.bool.show_binder_category)) {
            categoryItem = new UITableCellItem();
            categoryItem.setId(ROW_CATEGORY);
            categoryItem.setTitleResId(R.string.Category);
            group2.add(categoryItem);
        }
        if(MXUIFeatureConfig.hasEmailAddressOption()) {
            emailItem = new UITableCellItem();
            emailItem.setId(ROW_BINDER_EMAIL_ADDRESS);
            emailItem.setTitleResId(R.string.Binder_Email_Address);
            group2.add(emailItem);
        }

        // Because createGroup1 here adds nothing to groups, this group is index 0 unless a
        // subclass's createGroup1 adds a group first.
        groups.add(group2);
    }

    @Override
    public int getItemId(IndexPath indexPath) {
        // Header paths and a null path give -1, which matches no ROW_ id. group and row must be in
        // range, because groups.get and groupRows.get throw on a bad index rather than returning
        // -1.
        if (indexPath == null || indexPath.isHeader()) {
            return -1;
        }
        int group = indexPath.getGroup();
        int row = indexPath.getRow();

        List<UITableCellItem> groupRows = groups.get(group);

        if (groupRows != null && !groupRows.isEmpty()) {
            return groupRows.get(row).getId();
        }

        return -1;
    }

    /**
     * Same lookup as getItemId but returns the item itself, or null for a header, a null path or
     * an empty group.
     */
    private UITableCellItem cellItemAt(IndexPath indexPath) {
        if (indexPath == null || indexPath.isHeader()) {
            return null;
        }
        int group = indexPath.getGroup();
        int row = indexPath.getRow();
        List<UITableCellItem> groupRows = groups.get(group);
        if (groupRows != null && !groupRows.isEmpty()) {
            return groupRows.get(row);
        }
        return null;
    }

    @Override
    public int numberOfGroups() {
        return groups.size();
    }

    @Override
    public int numberOfRows(int group) {
        List<UITableCellItem> groupRows = groups.get(group);
        if (groupRows == null) {
            return 0;
        }
        return groupRows.size();
    }

    @Override
    public UITableHeaderItem headerItemForGroup(Context context, IndexPath indexPath) {
        UITableHeaderItem item = new UITableHeaderItem();
        if(indexPath.getGroup() == 0) {
        }
        return item;
    }

    @Override
    public UITableCellItem cellItemForRow(Context context, IndexPath indexPath) {
        return cellItemAt(indexPath);
    }

    public void commit() {

    }

    @Override
    public UITableHeaderView headerViewForGroup(Context context, IndexPath indexPath, UITableHeaderItem cellItem, UITableHeaderView convertView) {
        // Styling is reapplied on every call, so a recycled header looks the same as a new one.
        UITableHeaderView headerView = convertView;
        if (convertView == null) {
            headerView = new UITableHeaderView(context, indexPath);
        }
        headerView.setTitle(cellItem.getTitle());
        headerView.getTitleView().setTextColor(ApplicationDelegate.getColor(R.color.mxCommon4));
        headerView.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationDelegate.getDimen(R.dimen.settings_text_size_small));
        return headerView;
    }

    @Override
    public UITableCellView cellViewForRow(Context context, IndexPath indexPath, UITableCellItem cellItem, UITableCellView convertView) {

        int itemId = getItemId(indexPath);
        UITableCellView cellView = convertView;
        if (convertView == null) {
            cellView = new UITableCellView(context, indexPath);
        }
        // Title, subtitle and right image are rebound only when the item reports a change. The
        // row-specific values, the accessory and the text styling below are applied on every call.
        int titleResId = cellItem.getTitleResId();
        if (cellItem.hasChanged()) {
            if (titleResId != 0) {
                cellView.setTitle(titleResId);
            } else {
                cellView.setTitle(cellItem.getTitle());
            }
            cellView.setSubtitle2(cellItem.getSubtitleResId());
            // An empty image path clears the right image; otherwise the image view is shown and
            // loaded as a non-team cover.
            if (TextUtils.isEmpty(cellItem.getRightImgPath())) {
                cellView.setRightImage(0);
            } else {
                cellView.getRightImageView().setVisibility(View.VISIBLE);
                MXImageLoader.loadSmallBinderCover(cellView.getRightImageView(), cellItem.getRightImgPath(), false);
            }
        }

        switch (itemId) {
            case ROW_BINDER_TITLE:
                cellView.setSubtitle2(cellItem.getSubtitle());
                // Without a cover path the title row falls back to a placeholder thumbnail chosen
                // by whether the provider reports a team binder, and the same flag is passed to
                // the cover loader.
                if (TextUtils.isEmpty(cellItem.getRightImgPath())) {
                    cellView.setImage(mDataProvider.isTeamBinder() ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image);
                } else {
                    cellView.getRightImageView().setVisibility(View.VISIBLE);
                    MXImageLoader.loadSmallBinderCover(cellView.getRightImageView(), cellItem.getRightImgPath(), mDataProvider.isTeamBinder());
                }
                break;
            case ROW_CATEGORY:
                // Reads the shared categoryItem rather than cellItem, so a subtitle set by
                // setCategoryTitle shows on the next bind whether or not the item reports a
                // change.
                cellView.setSubtitle(categoryItem.getSubtitle());
                break;
        }

        cellView.setAccessory(cellItem.getAccessory());
        cellView.getTitleView().setTextColor(ApplicationDelegate.getColor(R.color.mxCommon9));
        cellView.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationDelegate.getDimen(R.dimen.settings_text_size_medium));
        cellView.getSubtitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationDelegate.getDimen(R.dimen.settings_text_size_medium));
        return cellView;
    }

    public void setCategoryTitle(String title) {
        // Does nothing when the category row was not created, so callers need not check the flag
        // or the conversation state.
        if (categoryItem != null) {
            categoryItem.setSubtitle(title);
        }
    }
}
