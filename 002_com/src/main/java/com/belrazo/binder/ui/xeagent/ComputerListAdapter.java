/*
 * Feeds a single-group UITableView with one row per XeAgent, taken from an ordered list.
 * cellItemForRow builds a model item for a row index: the icon comes from the agent's platform and
 * lock state, the title from its name, and the row is enabled with a disclosure arrow only when
 * the agent is online. cellViewForRow copies that item onto a recycled or new cell view. addAgent,
 * removeAgent and clear edit the list directly and trigger no change notification themselves.
 */
package com.belrazo.binder.ui.xeagent;

import android.content.Context;

import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableCellView;
import com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ComputerListAdapter extends from UITableViewAdapter.
 *
 * It provides the necessary model for the UITableView.
 */
public class ComputerListAdapter extends UITableViewAdapter<UITableCellView> {
    /**
     * Set in the constructor and never reassigned. Row indexes map directly to positions in this
     * list.
     */
    private List<XeAgent> agents = null;

    public ComputerListAdapter() {
        agents = new ArrayList<XeAgent>();
    }

    /**
     * Duplicates are allowed and are appended at the end.
     */
    public void addAgent(XeAgent entry) {
        if (agents != null) {
            agents.add(entry);
        }
    }

    public void addAllAgent(List<XeAgent> entries) {
        // A null or empty list is ignored.
        if (entries != null && !entries.isEmpty()) {
            agents.addAll(entries);
        }
    }

    public void removeAgent(XeAgent entry) {
        if (agents != null) {
            // Removes only the first element equal to the given agent.
            agents.remove(entry);
        }
    }

    public void clear() {
        if (agents != null) {
            agents.clear();
        }
    }

    public int getCount() {
        return agents != null ? agents.size() : 0;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter#headerItemForGroup(android.content.Context, com.belrazo.binder.ui.widget.uitableview.model.IndexPath)
     */
    @Override
    public UITableHeaderItem headerItemForGroup(Context context, IndexPath indexPath) {
        return new UITableHeaderItem();
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter#cellItemForRow(android.content.Context, com.belrazo.binder.ui.widget.uitableview.model.IndexPath)
     */
    @Override
    public UITableCellItem cellItemForRow(Context context, IndexPath indexPath) {
        // A row outside the list returns a blank item instead of throwing. The group index is
        // ignored because there is only one group.
        int row = indexPath.getRow();

        UITableCellItem cellItem = new UITableCellItem();

        if (row < 0 || row >= agents.size()) {
            return cellItem;
        }

        XeAgent agent = agents.get(row);

        // Windows and Mac agents switch to the same locked drawable when password-protected. Any
        // other agent gets the cloud icon whatever its lock state.
        if (XeAgentUtil.isWindows(agent)) {
            cellItem.setResImgLeft(agent.isPasswordProtected() ? R.drawable.selector_computer_win_locked : R.drawable.selector_computer_win);
        } else if (XeAgentUtil.isMac(agent)) {
            cellItem.setResImgLeft(agent.isPasswordProtected() ? R.drawable.selector_computer_win_locked : R.drawable.selector_computer_mac);
        } else {
            cellItem.setResImgLeft(R.drawable.selector_computer_cloud);
        }

        // Offline agents give a disabled row with no accessory.
        cellItem.setEnabled(agent.isOnline());

        cellItem.setTitle(agent.getName());
        cellItem.setAccessory(agent.isOnline() ? AccessoryType.DISCLOSURE : AccessoryType.NONE);

        return cellItem;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter#headerViewForGroup(android.content.Context, com.belrazo.binder.ui.widget.uitableview.model.IndexPath, com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem, com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView)
     */
    @Override
    public UITableHeaderView headerViewForGroup(Context context, IndexPath indexPath,
            UITableHeaderItem headerItem, UITableHeaderView headerView) {

        // Reuses the supplied header view and creates one only when none is given.
        if (headerView == null) {
            headerView = new UITableHeaderView(context, indexPath);
        }

        return headerView;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter#cellViewForRow(android.content.Context, com.belrazo.binder.ui.widget.uitableview.model.IndexPath, com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem, com.belrazo.binder.ui.widget.uitableview.view.UITableCellView)
     */
    @Override
    public UITableCellView cellViewForRow(Context context, IndexPath indexPath,
            UITableCellItem cellItem, UITableCellView cellView) {
        // All four properties are overwritten on every call, so a recycled cell never keeps
        // another agent's title, icon, enabled state or accessory.
        if (cellView == null) {
            cellView = new UITableCellView(context, indexPath);
        }

        cellView.setTitle(cellItem.getTitle());
        cellView.setImage(Integer.valueOf(cellItem.getResImgLeft()));

        cellView.setEnabled(cellItem.isEnabled());
        cellView.setAccessory(cellItem.getAccessory());

        return cellView;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter#numberOfGroups()
     */
    @Override
    public int numberOfGroups() {
        return 1;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter#numberOfRows(int)
     */
    @Override
    public int numberOfRows(int section) {
        // The section argument is ignored because numberOfGroups is always 1.
        return agents.size();
    }

    @Override
    public int getItemId(IndexPath indexPath) {

        return super.getItemId(indexPath);
    }

    public XeAgent getAgent(int position) {
        // Returns null outside the range 0 to size minus 1. For example, with three agents,
        // positions -1 and 3 both return null.
        if (position <= -1 || position >= agents.size())
            return null;

        return agents.get(position);
    }
}
