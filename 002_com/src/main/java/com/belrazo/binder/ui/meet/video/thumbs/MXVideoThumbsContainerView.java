/*
 * Shows the meeting's video thumbnails in one of three modes: a single collapsed thumbnail, an
 * expanded scrolling list, or a lone restore icon when minimized. Each mode switch removes the
 * other modes' children and builds fresh ones, and records the mode in viewMode so that
 * setVisibility(VISIBLE) can rebuild that mode later, while any other visibility tears every child
 * down. The roster list is the shared state: the add, update and remove calls keep it, the
 * presenter roster and the list view in step, then refresh the collapsed thumbnail and the restore
 * icon. Taps go to an OnThumbsListener, except that when the local user is presenter a tap opens a
 * lock and spotlight menu.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mxvideo.IAVProvider.E_AVVideoWindowMode;
import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.binder.ui.meet.video.main.MXVideoActiveView;
import com.belrazo.binder.ui.meet.video.main.MXVideoCollapsedView;
import com.belrazo.binder.ui.meet.video.main.MXVideoThumbItem;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class MXVideoThumbsContainerView extends FrameLayout implements MXVideoThumbsListView.OnItemChangedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MXVideoCollapsedView.OnCollapsedViewListener {
    private static final String TAG = MXVideoThumbsContainerView.class.getSimpleName();
    /**
     * Pixel width of the restore bitmap, shared by all instances; 0 means it has not been read
     * yet.
     */
    private static int restoreIconSize;
    /**
     * Keeps the last mode shown even after setVisibility with a non-VISIBLE value has removed that
     * mode's children.
     */
    private E_ThumbsViewMode viewMode = E_ThumbsViewMode.COLLAPSED_MODE;
    /**
     * Null until setVideoWindowMode is first called, so checks against both the normal and the
     * presenting mode fail before then.
     */
    private E_AVVideoWindowMode windowMode;
    private ImageView restoreIcon;
    private MXVideoExpandModeView expandView;
    private MXVideoCollapsedView collapsedView;
    private OnThumbsListener listener;
    /**
     * Set when a presenter roster is added, or updated with its video started; cleared when it is
     * updated with video stopped or when any presenter roster is removed.
     */
    private MXVideoRoster presenterRoster;
    /**
     * Supplied from outside through setSpotlight; showRosterMenu compares roster ids against it.
     */
    private MXVideoRoster spotlightRoster;
    private List<MXVideoRoster> rosters = new ArrayList<MXVideoRoster>();
    /**
     * Source of the currently shown roster; supplied through setActiveView.
     */
    private MXVideoActiveView activeView;

    public MXVideoThumbsContainerView(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);

        // With no rosters yet, isOnlyOneRoster is false, so the collapsed view is built with a
        // null roster and then hidden until updateCollapseView shows it.
        this.switchToCollapsedMode();
        collapsedView.setVisibility(GONE);
    }

    private boolean isPresenterMode() {
        return windowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting;
    }

    private void showExpandView() {
        viewMode = E_ThumbsViewMode.EXPAND_MODE;
        // A new expand view is built on each switch; the previous one has to be detached by
        // removeExpandView first.
        expandView = new MXVideoExpandModeView(this.getContext());
        expandView.setOnItemListener(this);
        expandView.setOnItemClickListener(this);
        expandView.setOnItemLongClickListener(this);
        expandView.setOnItemChangedListener(this);
        this.addView(expandView);
        // Laid out right away at the container's current size so it has bounds before the next
        // layout pass.
        expandView.layout(0, 0, this.getWidth(), this.getHeight());

        // The list view is handed the current roster list; removeExpandView passes null to let go
        // of it.
        expandView.getThumbsListView().setRosters(rosters);
    }

    private void showCollapsedView() {
        viewMode = E_ThumbsViewMode.COLLAPSED_MODE;
        collapsedView = new MXVideoCollapsedView(this.getContext());
        collapsedView.set1On1Status(this.is1On1Mode());
        collapsedView.setOnVideoThumbItemListener(this);
        // In presenting mode the expand icon appears only with three or more rosters, so two
        // rosters leave the left icon hidden; in any other mode it is always shown.
        if (windowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            // if rosters < 3, hide left expand icon
            if (rosters.size() > 2)
                collapsedView.showLeftIconAsExpand();
            else
                collapsedView.hideLeftIcon();
        } else
            collapsedView.showLeftIconAsExpand();
        collapsedView.showRightIcon(true);
        collapsedView.setRoster(getCollapsedRoster());
        collapsedView.layout(0, 0, getWidth(), getHeight());
        this.addView(collapsedView);
        if (listener != null) {
            // The host is told the collapsed thumbnail is now on screen.
            listener.onItemDisplay(collapsedView);
        }
    }

    private void showMinimizedView() {
        viewMode = E_ThumbsViewMode.MINIMIZED_MODE;
        restoreIcon = new ImageView(this.getContext());
        restoreIcon.setId(R.id.iv_video_restore);
        restoreIcon.setImageResource(R.drawable.video_thumbs_restore);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        this.addView(restoreIcon);
        restoreIcon.setLayoutParams(params);
        restoreIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restore icon's only job is to bring back the collapsed thumbnail.
                switchToCollapsedMode();
            }
        });
    }

    private void removeCollapsedView() {
        if (collapsedView == null) {
            return;
        }

        this.removeView(collapsedView);
        if (listener != null) {
            listener.onItemHidden(collapsedView);
        }

        //  removeView() does not hide the item, so its visibility is set manually.
        collapsedView.setVisibility(GONE);
        collapsedView = null;
    }

    private void removeRestoreIcon() {
        if (restoreIcon == null) {
            return;
        }

        this.removeView(restoreIcon);
        // Drops the icon's image before releasing the reference.
        restoreIcon.setImageBitmap(null);
        restoreIcon = null;
    }

    private void removeExpandView() {
        if (expandView == null) {
            return;
        }

        // The reference is cleared only if the view is still a child; otherwise expandView keeps
        // pointing at it.
        if (this.indexOfChild(expandView) != -1) {
            expandView.getThumbsListView().setRosters(null);
            this.removeView(expandView);
            expandView = null;
        }
    }

    private void switchToCollapsedMode() {
        Log.w(TAG, "switchToCollapseMode");

        E_ThumbsViewMode viewMode = this.viewMode;
        E_ThumbsViewMode mode = E_ThumbsViewMode.MINIMIZED_MODE;

        // With exactly one roster outside presenting mode this returns before anything is removed,
        // so the current mode's children stay where they are.
        if (isOnlyOneRoster() && windowMode != E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            // When only one roster is left, try to keep collapsed view hidden.
            return;
        }

        this.removeExpandView();
        this.removeRestoreIcon();
        // showCollapsedView creates a new view every time, which is why setVisibility,
        // setVideoWindowMode and onVideoClicked remove any existing one before switching.
        this.showCollapsedView();
        this.requestLayout();
    }

    private void switchToMinimizedMode() {

        this.removeCollapsedView();
        this.removeExpandView();
        this.showMinimizedView();
        // Must come after showMinimizedView, because it does nothing while restoreIcon is null.
        this.updateRestoreIconVisibility();
        this.requestLayout();
    }

    private void switchToExpandMode() {

        this.removeCollapsedView();
        this.removeRestoreIcon();

        this.showExpandView();
        this.requestLayout();
    }

    /**
     * Normal mode hides the icon only when there is exactly one roster, so zero rosters still show
     * it; presenting mode shows it with at least one roster; any other or null window mode leaves
     * its visibility unchanged.
     */
    private void updateRestoreIconVisibility() {
        if (restoreIcon == null) {
            return;
        }
        if (windowMode == E_AVVideoWindowMode.kAVVideoWindowModeNormal) {
            if (this.isOnlyOneRoster()) {
                restoreIcon.setVisibility(GONE);
            } else {
                restoreIcon.setVisibility(VISIBLE);
            }
        } else if (windowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            if (rosterNum() > 0) {
                restoreIcon.setVisibility(VISIBLE);
            } else {
                restoreIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Picks the collapsed thumbnail's roster: null when empty, the active view's roster when
     * presenting, otherwise the user's own roster unless in one-on-one mode. In one-on-one mode
     * with one's own and one remote roster, and the remote one active, the loop below returns
     * one's own roster.
     */
    private MXVideoRoster getCollapsedRoster() {
        if (this.rosterNum() < 1) {
            return null;
        }

        if (activeView != null && windowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            return activeView.getActiveRoster();
        }

        if (!this.is1On1Mode()) {
            for (MXVideoRoster roster : rosters) {
                if (roster.isMyRoster()) {
                    return roster;
                }
            }
        }

        for (MXVideoRoster roster : rosters) {
            if (!roster.equals(activeView.getActiveRoster())) {
                return roster;
            }
        }

        return null;
    }

    private static int getRestoreIconSize() {
        if (restoreIconSize == 0) {
            restoreIconSize = ((BitmapDrawable)ApplicationDelegate.getDrawable(R.drawable.video_thumbs_restore)).getBitmap().getWidth();
        }

        return restoreIconSize;
    }

    /**
     * Reports a tap first in one-on-one mode, then shows the menu only for a roster whose video
     * has started or that is the current spotlight. Without a spotlight the menu offers Lock and
     * Lock for all. With a spotlight, the spotlight roster offers only Unlock and every other
     * roster offers only Lock for all.
     */
    private void showRosterMenu(final View anchor) {
        if (anchor == null) {
            return;
        }

        MXVideoThumbItem thumbItem = (MXVideoThumbItem) anchor;

        if (this.is1On1Mode()) {
            this.listener.onItemSingleTap(thumbItem.getRoster());
        }

        if (!thumbItem.getRoster().isVideoStarted() && !(activeView.isSpotlightMode() && TextUtils.equals(spotlightRoster.getRosterId(), thumbItem.getRoster().getRosterId()))) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(this.getContext(), anchor);

        if (!activeView.isSpotlightMode()) {
            popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.Lock);
            popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.Lock_for_all);
        } else {
            if (!TextUtils.equals(spotlightRoster.getRosterId(), thumbItem.getRoster().getRosterId())) {
                popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.Lock_for_all);
            } else {
                popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.Unlock);
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids: 1 locks locally through a single tap, 2 spotlights the roster for
                // everyone, 3 clears the spotlight.
                if (item.getItemId() == 1) {
                    if (listener != null) {
                        MXVideoThumbItem thumbItem = (MXVideoThumbItem) anchor;
                        if (thumbItem != null) {
                            listener.onItemSingleTap(thumbItem.getRoster());
                        }
                    }
                } else if (item.getItemId() == 2) {
                    if (listener != null) {
                        MXVideoThumbItem thumbItem = (MXVideoThumbItem) anchor;
                        if (thumbItem != null) {
                            listener.onItemSetSpotlight(thumbItem.getRoster(), true);
                        }
                    }
                } else if (item.getItemId() == 3) {
                    if (listener != null) {
                        listener.onItemSetSpotlight(null, false);
                    }
                }

                // Returning false marks the menu click as not consumed.
                return false;
            }
        });
        popupMenu.show();
    }

    public void setOnItemChangedListener(OnThumbsListener listener) {
        this.listener = listener;
    }

    public void setVideoWindowMode(E_AVVideoWindowMode mode) {
        Log.w(TAG, "setVideoWindowMode mode=" + mode);
        // Repeating the current mode is ignored, so the views are rebuilt only on a real change.
        if (this.windowMode == mode) {
            return;
        }

        this.windowMode = mode;

        // Presenting always rebuilds the collapsed view, since switchToCollapsedMode never returns
        // early in that mode; other modes only refresh an existing collapsed view.
        if (isPresenterMode()) {
            // Presenter mode
            if (collapsedView != null) {
                this.removeCollapsedView();
            }

            this.switchToCollapsedMode();
        } else if (E_ThumbsViewMode.COLLAPSED_MODE == viewMode) {
            this.updateCollapseView();
        }
    }

    public E_ThumbsViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Empty gives null and a single roster gives that roster; otherwise the first roster that is
     * not the user's own, or the first roster if every entry is the user's own.
     */
    public MXVideoRoster getActiveRoster() {
        if (rosters.size() == 0) {
            return null;
        }

        if (rosters.size() == 1) {
            return rosters.get(0);
        }

        for (MXVideoRoster roster : rosters) {
            if (!roster.isMyRoster()) {
                return roster;
            }
        }
        return rosters.get(0);
    }

    /**
     * A presenter is returned when there are three or more rosters, or when it is someone else;
     * for two rosters where the user presents, the loop returns the other participant.
     */
    public MXVideoRoster getPresenterModeItem() {
        if (rosters.size() == 0) {
            return null;
        }

        if (presenterRoster != null) {
            if (rosters.size() >= 3) {
                return presenterRoster;
            }

            if (!presenterRoster.isMyRoster()) {
                return presenterRoster;
            }
        }

        for (int i = 0; i < rosters.size(); ++ i) {
            if (!rosters.get(i).isMyRoster()) {
                return rosters.get(i);
            }
        }
        return rosters.get(0);
    }

    /**
     * Appends without checking for an existing equal roster, then refreshes the restore icon and
     * the collapsed view before telling the list view.
     */
    public void addVideoRoster(MXVideoRoster roster) {
        if (roster == null) {
            return;
        }

        if (roster.isPresenter()) {
            this.presenterRoster = roster;
        }

        rosters.add(roster);
        this.updateRestoreIconVisibility();
        this.updateCollapseView();

        if (expandView != null) {
            expandView.getThumbsListView().onRosterAdded(roster);
        }
    }

    public void updateVideoRoster(MXVideoRoster roster) {
        if (roster == null) {
            return;
        }
        // The stored equal roster is merged with updateWith, so existing references stay valid.
        MXVideoRoster matchedRoster = null;
        for (int i = 0; i < rosters.size(); ++ i) {
            if (rosters.get(i).equals(roster)) {
                matchedRoster = rosters.get(i);
                matchedRoster.updateWith(roster);
                break;
            }
        }

        // The presenter changes only when a stored roster matched, and it is then set to the
        // argument object rather than to the stored match.
        if (matchedRoster != null && roster.isPresenter()) {
            if (roster.isVideoStarted()) {
                this.presenterRoster = roster;
            } else {
                this.presenterRoster = null;
            }
        }

        updateRestoreIconVisibility();
        updateCollapseView();

        if (expandView != null) {
            expandView.getThumbsListView().onRosterUpdated(roster);
        }
    }

    public void removeVideoRoster(MXVideoRoster roster) {
        if (roster == null) {
            return;
        }

        // Cleared from the argument's presenter flag even if no stored roster matches.
        if (roster.isPresenter()) {
            presenterRoster = null;
        }

        MXVideoRoster matchedRoster = null;
        for (int i = 0; i < rosters.size(); ++ i) {
            if (rosters.get(i).equals(roster)) {
                matchedRoster = rosters.get(i);
                rosters.remove(matchedRoster);
                break;
            }
        }

        if (expandView != null) {
            // If nothing matched, the list view receives null.
            expandView.getThumbsListView().onRosterRemoved(matchedRoster);
        }

        updateCollapseView();
        updateRestoreIconVisibility();
    }

    public int rosterNum() {
        return rosters.size();
    }

    public void onVideoSizeChange(MXVideoRoster roster, int width, int height) {
        if (collapsedView != null && collapsedView.isSameRoster(roster)) {
            collapsedView.onVideoSizeChanged(width, height);
        }
    }

    /**
     * Hidden when normal mode has at most one roster or presenting mode has none; otherwise shown
     * with its roster recomputed, which includes a null window mode. A shown thumbnail is then
     * reported as displayed if its video has started, or as hidden if not.
     */
    public void updateCollapseView() {
        if (collapsedView != null) {
            if ((rosterNum() <= 1 && windowMode == E_AVVideoWindowMode.kAVVideoWindowModeNormal) ||
                    (rosterNum() == 0 && windowMode == E_AVVideoWindowMode.kAVVideoWindowModePresenting)) {
                collapsedView.setVisibility(GONE);
            } else {
                collapsedView.setVisibility(VISIBLE);
                collapsedView.setRoster(getCollapsedRoster());
            }

            if (collapsedView.getRoster() != null) {
                if (collapsedView.getVisibility() == VISIBLE && listener != null) {
                    if (collapsedView.getRoster().isVideoStarted()) {
                        listener.onItemDisplay(collapsedView);
                    } else {
                        listener.onItemHidden(collapsedView);
                    }
                }
            }
        }
    }

    public boolean isOnlyOneRoster() {
        return rosters.size() == 1;
    }

    /**
     * True only when the user's own roster is present and the list holds exactly two entries.
     */
    public boolean is1On1Mode() {
        boolean hasMyRoster = false;
        for (MXVideoRoster roster : rosters) {
            if (roster.isMyRoster()) {
                hasMyRoster = true;
            }
        }
        if (!hasMyRoster) {
            return false;
        }

        return rosters.size() == 2;
    }

    /**
     * Expanded mode fits whole items: with an item width of 100 and a limit of 350, three items
     * fit, so three rosters give 300 and five rosters give 350. Collapsed mode adds 30 to the
     * thumbnail width, minimized mode adds 60 to the icon width, and a limit of 0 gives 0 in every
     * mode.
     */
    public int getExpectedWidth(int widthSpacesLimit) {
        if (widthSpacesLimit == 0) {
            return 0;
        }
        if (expandView != null) {
            int itemWidth = MXVideoThumbItem.getItemViewWidth();
            if (widthSpacesLimit / itemWidth >= rosters.size()) {
                return itemWidth * rosters.size();
            }

            return widthSpacesLimit;
        }

        if (collapsedView != null) {
            return collapsedView.getExpectedWidth() + 30;
        }

        return MXVideoThumbsContainerView.getRestoreIconSize() + 60;
    }

    /**
     * Minimized and collapsed heights add 90 of padding; expanded mode uses one item's height.
     */
    public int getExpectedHeight() {
        if (this.indexOfChild(restoreIcon) != -1) {
            return MXVideoThumbsContainerView.getRestoreIconSize() + 90;
        }

        if (this.indexOfChild(collapsedView) != -1) {
            return collapsedView.getExpectedHeight() + 90;
        }

        return MXVideoThumbItem.getItemViewHeight();
    }

    @Override
    public void onItemHidden(MXVideoThumbItem thumbItem) {
        if (listener != null) {
            listener.onItemHidden(thumbItem);
        }
    }

    @Override
    public void onItemDisplay(MXVideoThumbItem thumbItem) {
        if (listener != null) {
            listener.onItemDisplay(thumbItem);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Minimized size is the icon width plus 30 by the icon width; collapsed size comes from
        // the thumbnail; expanded mode falls back to FrameLayout measuring.
        if (this.indexOfChild(this.restoreIcon) != -1) {
            int iconSize = MXVideoThumbsContainerView.getRestoreIconSize();
            this.setMeasuredDimension(iconSize + 30, iconSize);
        } else if (this.indexOfChild(this.collapsedView) != -1) {
            this.setMeasuredDimension(collapsedView.getExpectedWidth(), collapsedView.getExpectedHeight());
            collapsedView.measure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (this.indexOfChild(expandView) != -1) {
            expandView.layout(0, 0, width, height);
        }

        if (this.indexOfChild(collapsedView) != -1) {
            int w = collapsedView.getExpectedWidth();
            // The collapsed thumbnail fills the width but leaves 60 pixels free at the bottom.
            collapsedView.layout(0, 0, width, height - 60);
        }

        if (this.indexOfChild(restoreIcon) != -1) {
            // The restore icon leaves 60 pixels free on the right and at the bottom.
            restoreIcon.layout(0, 0, width - 60, height - 60);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        {
            // VISIBLE rebuilds the last recorded mode from scratch by removing its children before
            // switching; viewMode is never changed by the removals.
            if (visibility == VISIBLE) {
                if (viewMode == E_ThumbsViewMode.COLLAPSED_MODE) {
                    if (collapsedView != null) {
                        this.removeCollapsedView();
                    }
                    this.switchToCollapsedMode();
                } else if (viewMode == E_ThumbsViewMode.EXPAND_MODE) {
                    if (expandView != null) {
                        this.removeExpandView();
                    }
                    this.switchToExpandMode();
                } else {
                    if (restoreIcon != null) {
                        this.removeRestoreIcon();
                    }
                    this.switchToMinimizedMode();
                }
            } else {
                // Any other visibility removes every mode's children but keeps viewMode, so the
                // next VISIBLE restores the same mode.
                this.removeCollapsedView();
                this.removeExpandView();
                this.removeRestoreIcon();
            }
        }

        // Runs after the rebuild so the container shows up with its children already in place.
        super.setVisibility(visibility);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "position=" + position + " view=" + view);
        if (listener == null) {
            return;
        }

        MXVideoThumbItem thumbItem = (MXVideoThumbItem) view;
        if (thumbItem == null) {
            return;
        }

        // A presenter gets the lock and spotlight menu; everyone else reports a plain single tap.
        if (LiveMeetManager.getInst().getMyRoster() != null &&
                LiveMeetManager.getInst().getMyRoster().isPresenter()) {
            this.showRosterMenu(view);
        } else if (listener != null) {
            listener.onItemSingleTap(thumbItem.getRoster());
        }
    }

    @Override
    public void onCollapseClicked() {
        this.switchToCollapsedMode();
    }

    @Override
    public void onMinmizeClicked() {
        this.switchToMinimizedMode();
    }

    @Override
    public void onExpandClicked() {
        this.switchToExpandMode();
    }

    @Override
    public void onVideoClicked(final MXVideoThumbItem item) {
        Log.d(TAG, "onVideoClicked videoItem=" + item.getRoster() + " is1On1=" + is1On1Mode());
        //  1on1 mode only: report the tap and rebuild the collapsed view
        if (!this.is1On1Mode()) {
            return;
        } else if (item != null && listener != null) {
            listener.onItemSingleTap(item.getRoster());
            this.removeCollapsedView();
            this.switchToCollapsedMode();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a presenter whose roster is the user's own gets the menu on long press.
        if (presenterRoster != null && presenterRoster.isMyRoster()) {
            this.showRosterMenu(view);
        }
        // Returns true in every case, so the long press counts as consumed even when no menu is
        // shown.
        return true;
    }

    public MXVideoRoster getSpotlight() {
        return spotlightRoster;
    }

    public void setSpotlight(MXVideoRoster roster) {
        spotlightRoster = roster;
    }

    /**
     * In collapsed mode this only refreshes the thumbnail's one-on-one flag; in other modes,
     * entering one-on-one switches to collapsed mode.
     */
    public void check1On1Status() {
        if (viewMode == E_ThumbsViewMode.COLLAPSED_MODE && collapsedView != null) {
            collapsedView.set1On1Status(is1On1Mode());
        } else if (is1On1Mode()) {
            this.switchToCollapsedMode();
        }
    }

    public void setActiveView(MXVideoActiveView view) {
        activeView = view;
    }

    public static interface OnThumbsListener extends MXVideoThumbsListView.OnItemChangedListener {
        public void onItemSingleTap(MXVideoRoster roster);

        public void onItemSetSpotlight(MXVideoRoster roster, boolean notifyAll);
    }

    /**
     * Each mode carries a fixed integer read through getValue.
     */
    public enum E_ThumbsViewMode {
        EXPAND_MODE(0),
        COLLAPSED_MODE(1),
        MINIMIZED_MODE(2);

        private int value;

        E_ThumbsViewMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
