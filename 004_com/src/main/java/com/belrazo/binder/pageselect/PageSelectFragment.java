/*
 * Page picker whose behavior depends on the 'page_choice_mode' argument, which resetBottomBar
 * reads with a default of 2. Mode 1 is single choice: edit mode is off, no Done button is shown,
 * and tapping a page returns its URI as the activity result. Any other mode uses edit-mode
 * selection. In those modes Done posts an AppEvent carrying the selected pages and then finishes
 * the activity.
 */
package com.belrazo.binder.pageselect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.conversation.PagesFragment;
import com.belrazo.binder.event.AppEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.task.TaskDetailsFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class PageSelectFragment extends PagesFragment {
    public static final String TAG = PageSelectFragment.class.getSimpleName();

    private int requestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any mode other than 1 turns multi-select edit mode on, including the default 2 used when
        // there are no arguments.
        boolean multiSelect = (!(resetBottomBar() == 1));
        super.setEditMode(multiSelect);
    }

    @Override
    protected boolean isPageGridFragment() {
        return true;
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
            gridAdapter.addAll(super.getBoardPages());
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean iconMode) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Select_Page);
                if (!hideBackButton) {
                    actionBarView.showDefaultBackButton(R.string.Back);
                } else {
                    actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                }

                // In mode 1 the Done button is not shown, since a tap on a page finishes the
                // screen directly.
                if (resetBottomBar() != 1) {
                    actionBarView.showRightButtonAsNormal(R.string.Done);
                }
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (resetBottomBar() == 1) {
            PageItem page = gridAdapter.getItem(position);
            Intent data = new Intent();
            String url = null;
            if (page != null) {
                // If the page is null, its URI is null, or the string is empty, url stays empty
                // and the result is RESULT_CANCELED with an Intent that carries no data. Otherwise
                // the result is RESULT_OK with the page URI as the Intent data.
                url = page.buildPageUri() != null ? page.buildPageUri().toString() : null;
                if (!TextUtils.isEmpty(url)) {
                    data.setData(Uri.parse(url));
                }
            }
            AppUtils.setResultAndFinish(getActivity(), TextUtils.isEmpty(url) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // Done goes through createPageGroup, which posts the selected pages and finishes the
            // activity.
            createPageGroup();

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

    /**
     * ****************************************
     * <p/>
     * ACTIONS
     * <p/>
     * *****************************************
     */

    private void createPageGroup() {
        AppEvent event = null;
        // The event id depends on the launching name in the arguments: 190 for
        // TaskDetailsFragment, 164 for any other name, 149 when it is absent. A missing
        // arguments bundle counts as absent.
        Bundle args = getArguments();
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

        // Pages are posted just as they were selected, and group entries are not expanded. An
        // empty selection posts nothing, and the activity finishes either way.
        if (gridAdapter.getSelectedPages().size() > 0) {
            event.setExtras(getArguments());
            event.requestId = requestId;
            event.selectedPages = gridAdapter.getSelectedPages();
            EventBusHolder.getBus().post(event);
        }

        AppUtils.finishActivity(getActivity());
    }

    private int resetBottomBar() {
        // A missing bundle and a missing key both give 2, so every non-single mode defaults to
        // multi-select.
        if (getArguments() == null) {
            return 2;
        }
        return getArguments().getInt("page_choice_mode", 2);
    }
}
