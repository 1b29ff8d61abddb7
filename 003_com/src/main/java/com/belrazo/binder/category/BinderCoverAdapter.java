/*
 * Shows a list of binder cover cards, each a BinderItem wrapping a BoardItem3, with thumbnail,
 * unread badge, page, to-do and member counts and name. newView2 inflates a row, fixes its height
 * and stores a ViewHolder in the view's tag; bindView2 reads that holder back and fills it for the
 * item. Boards still waiting for the user's acceptance show approve and reject buttons in place of
 * the count icons, and a click on either passes the row position to the BinderActionListener.
 * removeBoard, updateBoard, containsBoard and sortByLatest change or query the inherited items
 * list.
 */
package com.belrazo.binder.category;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ViewRecycler;

import java.util.Comparator;

public class BinderCoverAdapter extends BaseObjectAdapter<BinderItem> implements View.OnClickListener {
    public final static String TAG = BinderCoverAdapter.class.getSimpleName();

    /**
     * When true, loadThumbnail passes a null URL to ImageLoader instead of the board's cover or
     * the default one.
     */
    private boolean hideThumbnails = false;

    public void setHideThumbnails(boolean hideThumbnails) {
        this.hideThumbnails = hideThumbnails;
    }

    /**
     * Receives approve and reject clicks with the adapter position of the row whose button was
     * tapped.
     */
    public interface BinderActionListener {
        void onApprove(int position);

        void onReject(int position);
    }

    private BinderActionListener listener;

    /**
     * Caches a row's child views; there is one instance per inflated row, kept in the row view's
     * tag.
     */
    private class ViewHolder {
        public ViewGroup iconsLayout;
        public ViewGroup buttonsLayout;
        public ImageView thumbnailView;
        public TextView pageCountView;
        public TextView todoCountView;
        public TextView memberCountView;
        public TextView nameView;
        public Button approveButton;
        public Button rejectButton;
        public TextView badgeView;

        /**
         * Resets the three count icons to their normal drawables.
         */
        private void setIcons() {
            pageCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pages_normal, 0, 0, 0);
            todoCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.todo_normal, 0, 0, 0);
            memberCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_normal, 0, 0, 0);
        }

        /**
         * Fills the row from binderItem; a null item or board leaves the views untouched. The
         * position goes into both button tags so onClick can report it.
         */
        public void bind(BinderItem binderItem, int position) {
            if (binderItem == null) {
                Logger.error("board is null!!!");
                return;
            }
            BoardItem3 board = binderItem.getBinder();
            if (board == null) {
                return;
            }
            approveButton.setTag(position);
            rejectButton.setTag(position);
            // badge view
            int badge = board.getUnreadCount();
            // The badge is visible only for a positive unread count. Counts above 100 show "..."
            // instead of the number, so 100 shows "100" and 101 shows "...".
            if(badge > 0) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
            if(badge > 100) {
                badgeView.setText("...");
            } else {
                badgeView.setText(String.valueOf(badge));
            }
            // set thumbnail
            loadThumbnail(board);

            // set the binder info. (page count, to do count and member count)
            pageCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pages_normal, 0, 0, 0);
            pageCountView.setText(String.valueOf(board.getPageCount()));
            todoCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.todo_normal, 0, 0, 0);
            todoCountView.setText(String.valueOf(board.getTodoCount()));
            memberCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_normal, 0, 0, 0);
            memberCountView.setText(String.valueOf(board.getMemberCount()));

            // binder name
            nameView.setText(BinderDisplayUtils.getBoardItemName(board));

            updateButtons(board);
            // The selected flag is cleared here once used, so it affects a single bind.
            if (binderItem.isSelected()) {
                setIcons();
                binderItem.setSelected(false);
            }

        }

        /**
         * Uses the board's thumbnail URL and falls back to the default branding cover path when
         * that is empty; with hideThumbnails set, the URL stays null.
         */
        private void loadThumbnail(BoardItem3 board) {
            if (board == null) {
                return;
            }
            String thumbnailUrl = null;
            if(!hideThumbnails) {
                thumbnailUrl = board.getThumbnailUrl();
                if (TextUtils.isEmpty(thumbnailUrl)) {
                    thumbnailUrl = FeatureFlags.getInstance().getDefaultBrandingCoverPath2();
                }
            }
            ImageLoader.loadThumbnail(thumbnailView, thumbnailUrl, false);
        }

        /**
         * A board counts as waiting when the user is not yet a BOARD_MEMBER and the board is not
         * ready. Waiting rows show the buttons layout and hide the icons; other rows do the
         * reverse. Null layouts are skipped, so a row without them still binds.
         */
        private void updateButtons(BoardItem3 board) {
            if (board == null) {
                return;
            }

            boolean waitingAcceptedBoard =
                    board.getMemberStatus() != BinderTypes.BoardMemberStatus.BOARD_MEMBER && !board.isReady();

            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(waitingAcceptedBoard ? View.VISIBLE : View.GONE);
            }

            if (iconsLayout != null) {
                iconsLayout.setVisibility(waitingAcceptedBoard ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * The context comes from ApplicationDelegate, not the caller. listener may be null, in which
     * case clicks are ignored.
     */
    public BinderCoverAdapter(BinderActionListener listener) {
        super(ApplicationDelegate.getContext());
        this.listener = listener;
    }

    /**
     * There is a single row type, so getItemViewType always returns 0 and the switches below only
     * take case 0.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    protected void bindView2(View view, Context context, int position) {
        Logger.debug(TAG, "bindView(), position = " + position);
        // Needs a view made by newView2, because the holder is read back from its tag.
        BinderItem binderItem = getItem(position);
        int viewType = getItemViewType(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        switch (viewType) {
            case 0: {
                holder.bind(binderItem, position);
            }
            break;
        }
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup viewGroup, int viewType) {
        Logger.debug(TAG, "newView(), position = " + position);
        ViewHolder holder = new ViewHolder();
        View view = null;
        int type = getItemViewType(position);
        switch (type) {
            case 0: {
                // Inflated without a parent, so the view has no layout params until setItemHeight
                // assigns them.
                view = LayoutInflater.from(context).inflate(R.layout.row_binder_cover, null);
                holder.iconsLayout = (ViewGroup) view.findViewById(R.id.layout_icons);
                holder.buttonsLayout = (ViewGroup) view.findViewById(R.id.layout_buttons);
                holder.thumbnailView = (ImageView) view.findViewById(R.id.iv_binder_thumbnail);
                holder.pageCountView = (TextView) view.findViewById(R.id.img_tv_page_count);
                holder.todoCountView = (TextView) view.findViewById(R.id.img_tv_todo_count);
                holder.memberCountView = (TextView) view.findViewById(R.id.img_tv_member_count);
                holder.nameView = (TextView) view.findViewById(R.id.tv_binder_name);
                holder.approveButton = (Button) view.findViewById(R.id.btn_binder_approve);
                holder.rejectButton = (Button) view.findViewById(R.id.btn_binder_reject);
                holder.badgeView = (TextView) view.findViewById(R.id.tv_badge);

                // The adapter itself handles both buttons and tells them apart by view id in
                // onClick.
                holder.approveButton.setOnClickListener(this);
                holder.rejectButton.setOnClickListener(this);
                ViewRecycler.registerImageView(this, holder.thumbnailView);
            }
            break;
        }

        if (view != null) {
            setItemHeight(context, view);
            view.setTag(holder);
        }
        ViewRecycler.registerView(this, view);

        return view;
    }

    /**
     * The height is the second element of the card size array (cardSizeD on tablets, cardSizeC
     * otherwise) times the screen density, truncated; e.g. 120 at density 2.0 gives 240 pixels.
     * The width fills the list.
     */
    private void setItemHeight(Context context, View view) {
        float density = AppUtils.getDensity(context);
        int height;
        if (AndroidUtils.isTablet(context)) {
            height = (int) (ColorPalette.cardSizeD[1] * density);
        } else {
            height = (int) (ColorPalette.cardSizeC[1] * density);
        }
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
    }

    /**
     * Removes the first entry whose board isSameBoard as board or is the same object, notifies and
     * returns true. Entries with a null item or board are skipped, and the result is false when
     * nothing matched.
     */
    public boolean removeBoard(BoardItem3 board) {
        boolean result = false;
        for (int i = 0; i < items.size(); i++) {
            BinderItem anotherItem = items.get(i);
            if (anotherItem == null) {
                continue;
            }

            BoardItem3 anotherBoard = anotherItem.getBinder();
            if (anotherBoard == null) {
                continue;
            }

            if (anotherBoard.isSameBoard(board) || board == anotherBoard) {
                items.remove(i);
                notifyDataSetChanged();
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Matches by object identity only; a hit sets the board again on its BinderItem and refreshes.
     * Without a hit the board is wrapped and inserted at count minus one, just before the last
     * entry. With three entries it goes to index 2, and an empty list clamps -1 to 0.
     */
    public void updateBoard(BoardItem3 item) {
        boolean ret = false;
        for (int i = 0; i < items.size(); i++) {
            BinderItem anotherItem = items.get(i);
            if (anotherItem == null) {
                continue;
            }

            BoardItem3 anotherBoard = anotherItem.getBinder();
            if (anotherBoard == null) {
                continue;
            }

            if (anotherBoard == item) {
                anotherItem.setBinder(item);
                notifyDataSetChanged();
                ret = true;
                break;
            }
        }

        if (!ret) {
            int position = getCount() - 1;
            if (position < 0) {
                position = 0;
            }
            super.insert(new BinderItem(item), position);
            notifyDataSetChanged();
        }
    }

    private void onApproveClicked(int position) {
        if (listener != null) {
            listener.onApprove(position);
        }
    }

    private void onRejectClicked(int position) {
        if (listener != null) {
            listener.onReject(position);
        }
    }

    /**
     * True when any non-null entry holds a board that isSameBoard as item; object identity alone
     * is not checked here.
     */
    public boolean containsBoard(BoardItem3 item) {
        boolean result = false;
        for (int i = 0; i < items.size(); i++) {
            BinderItem anotherItem = items.get(i);
            if (anotherItem == null) {
                continue;
            }

            BoardItem3 anotherBoard = anotherItem.getBinder();
            if (anotherBoard == null) {
                continue;
            }

            if (anotherBoard.isSameBoard(item)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * The tag is the Integer position written in bind; clicks on any other id are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_binder_approve) {
            onApproveClicked((Integer) v.getTag());
        } else if (id == R.id.btn_binder_reject) {
            onRejectClicked((Integer) v.getTag());
        }
    }

    /**
     * Orders by board creation time, newest first, so created 200 sorts before 100. Any pair with
     * a null item or board compares as 1.
     */
    public static final Comparator<BinderItem> LATEST_FIRST = new Comparator<BinderItem>() {
        @Override
        public int compare(final BinderItem t1, final BinderItem t2) {
            if (t1 == null || t2 == null || t1.getBinder() == null || t2.getBinder() == null)
                return 1;

            final long created1 = t1.getBinder().getCreatedTime();
            final long created2 = t2.getBinder().getCreatedTime();

            if (created1 < created2) {
                return 1;
            }

            if (created1 > created2) {
                return -1;
            }

            return 0;
        }
    };

    /**
     * Passes LATEST_FIRST to the base adapter's sort.
     */
    public void sortByLatest() {
        super.sort(LATEST_FIRST);
    }
}
