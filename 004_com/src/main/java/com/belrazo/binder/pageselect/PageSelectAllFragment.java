/*
 * Grid screen that lists the board's pages in edit mode and lets the user select some or all of
 * them. A select-all box and a selected-count label stay in step with the adapter's selection.
 * Item taps and box clicks both end in resetBottomBar, which works out the box state and the label
 * from the current selection. Done posts an AppEvent holding the selection, with group entries
 * expanded into their child pages, then finishes the activity whether or not anything was posted.
 */
package com.belrazo.binder.pageselect;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.conversation.PagesFragment;
import com.belrazo.binder.event.AppEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.task.TaskDetailsFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

public class PageSelectAllFragment extends PagesFragment {
    public static final String TAG = PageSelectFragment.class.getSimpleName();

    private TextView selectedCountText = null;
    private CheckBox selectAllBox = null;
    private int requestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edit mode is set here, before onViewCreated, and stays on for the life of this screen.
        super.setEditMode(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectAllBox = (CheckBox) view.findViewById(R.id.btn_select_all);
        selectedCountText = (TextView) view.findViewById(R.id.tv_number_selected);

        // resetBottomBar runs after both views are looked up, because it dereferences selectAllBox
        // and selectedCountText without null checks.
        bindSelectAll(selectAllBox);

        resetBottomBar();
    }

    @Override
    protected void inflateBottomBar(ViewStub stub) {
        stub.setLayoutResource(R.layout.layout_select_page_with_group_footbar);
        stub.inflate();
    }

    @Override
    protected boolean isPageGridFragment() {
        return true;
    }

    private void createPageGroup() {
        // status changed before this
        if (selectAllBox.isChecked()) {
            // When the box is checked, every position from 0 to getCount()-1 is selected. When it
            // is unchecked, the selection is cleared and the grid is refreshed. Only the clear
            // branch calls notifyDataSetChanged.
            for (int i = 0; i < gridAdapter.getCount(); i++) {
                gridAdapter.selectPosition(i);
            }
        } else {
            gridAdapter.clearSelection();
            gridAdapter.notifyDataSetChanged();
        }
        resetBottomBar();
    }

    /**
     * ****************************************
     * <p/>
     * CHECK BOX CONTROL
     * <p/>
     * *****************************************
     */
    private void bindSelectAll(CheckBox all) {
        if (all != null) {
            all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createPageGroup();
                }
            });
        }
    }

    private void resetBottomBar() {
        // The box is checked only when every item is selected. For example, 5 of 5 checks it and 4
        // of 5 unchecks it. With an empty grid, 0 equals 0, so the box shows checked.
        if (gridAdapter.getSelectedPositions().size() == gridAdapter.getCount()) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }

        // The plural format is used only above one, so 0 and 1 both take the singular string; for
        // example, 0 selected shows _page_selected with 0.
        int format = gridAdapter.getSelectedPositions().size() > 1 ? R.string._pages_selected : R.string._page_selected;
        selectedCountText.setText(getString(format, gridAdapter.getSelectedPositions().size()));
    }

    @Override
    protected void registerBoardListener() {
        if (boardViewModel != null)
            boardViewModel.openBoardDefault(this, board);
    }

    @Override
    protected void initGridAdapter() {
        super.initGridAdapter();

        if (gridAdapter != null) {
            // Fills the adapter with the base class's board pages right after the base sets it up.
            // If gridAdapter is still null, nothing is added.
            gridAdapter.addAll(super.getBoardPages());
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean iconMode) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Select_Page);
                // hideBackButton chooses between a back arrow and a Cancel text button, and
                // onClick follows the same flag for btn_left_text.
                if (!hideBackButton) {
                    actionBarView.showDefaultBackButton(R.string.Back);
                } else {
                    actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                }

                actionBarView.showRightButtonAsNormal(R.string.Done);
            }
        };
    }

    /**
     * ****************************************
     * <p/>
     * EVENT HANDLE
     * <p/>
     * *****************************************
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // Done hands off to checkPrivilege, which posts the selection and finishes the
            // activity.
            checkPrivilege();

        } else if (id == R.id.btn_left_text) {
            if (hideBackButton) {
                AppUtils.finishActivity(getActivity());
            } else {
                showNavigation();
            }

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        // The base handles the tap first, so the box and the count are recomputed from the updated
        // selection.
        resetBottomBar();
    }

    private void checkPrivilege() {
        AppEvent event = null;
        Bundle args = getArguments();
        // The '@pageview_activity@' argument picks the event id. The TaskDetailsFragment class
        // name gives 190, any other name gives 164, and a missing bundle or value gives 149.
        String activity = args != null ? args.getString("@pageview_activity@") : null;
        if (activity != null) {
            if (activity.equals(TaskDetailsFragment.class.getName())) {
                event = new AppEvent(190);
            } else {
                event = new AppEvent(164);
            }
        } else {
            event = new AppEvent(149);
        }

        List<PageGroupItem> groups = null;

        // An empty selection posts nothing, but the activity still finishes below.
        if (gridAdapter.getSelectedPages().size() > 0) {
            event.setExtras(getArguments());
            event.requestId = requestId;
            event.selectedPages = gridAdapter.getSelectedPages();
            List<PageItem> resultPages = new ArrayList<PageItem>();
            groups = new ArrayList<PageGroupItem>();

            // Groups go into the groups list and are replaced in resultPages by their children
            // from the view model. For example, selecting page A and a group holding B and C gives
            // pages [A, B, C] and one group. A group whose children come back null adds no pages.
            // selectedPages keeps the unexpanded selection.
            for (PageItem page : gridAdapter.getSelectedPages()) {
                if (page instanceof PageGroupItem) {
                    groups.add((PageGroupItem) page);
                    List<PageItem> pages = boardViewModel.getChildPages(page);
                    if (pages != null)
                        resultPages.addAll(pages);
                } else {
                    resultPages.add(page);
                }
            }
            event.groups = groups;
            event.setPages(resultPages);
            EventBusHolder.getBus().post(event);
        }

        AppUtils.finishActivity(getActivity());
    }
}
