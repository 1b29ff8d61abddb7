/*
 * Adapts a list of CategoryItem entries, each wrapping a BoardItem3, into fixed-height binder
 * cover rows showing counts, owner text, name and approve, reject and info buttons. newView2
 * inflates a row once, caches its child views in a BinderViewHolder stored as the view's tag, and
 * bindView2 later refills that holder through bind for each position. The adapter itself listens
 * to every row's buttons; bind stores the row position in each button's tag so onClick can hand it
 * to the OnBinderActionListener. removeBinder, addOrUpdateBinder, containsBinder and sortItems
 * search or edit the inherited items list, refreshing after each change.
 */
package com.belrazo.binder.binderlist;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;

import java.util.Comparator;

public class BinderListAdapter extends BaseObjectAdapter<CategoryItem> implements View.OnClickListener {

    public static final String TAG = BinderListAdapter.class.getSimpleName();

    /**
     * Read by loadCover at bind time, so a change reaches only rows bound afterwards; when true,
     * every cover is loaded with an empty URL.
     */
    private boolean hideCover = false;

    public void setHideCover(boolean hideCover) {
        this.hideCover = hideCover;
    }

    public interface OnBinderActionListener {
        void onApprove(int position);

        void onReject(int position);

        void onInfo(int position);
    }

    /**
     * May be null, in which case approve, reject and info clicks are dropped without effect.
     */
    private OnBinderActionListener listener;

    /**
     * Holds one row's child views, found once in newView2, so bind can refill them without looking
     * them up again.
     */
    private class BinderViewHolder {
        ViewSwitcher bottomSwitcher;

        ImageView thumbnail;

        Button approveButton;

        Button rejectButton;

        ImageView infoButton;

        TextView ownerText;

        TextView nameText;

        TextView pageCount;

        TextView commentCount;

        TextView memberCount;

        /**
         * Puts the normal drawable back on all three counters, replacing any highlighted icon
         * chosen earlier in bind.
         */
        private void resetIcons() {
            pageCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pages_normal, 0, 0, 0);
            commentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comments_normal, 0, 0, 0);
            memberCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_normal, 0, 0, 0);
        }

        /**
         * A null item or an item without a board leaves the row untouched, so a recycled view
         * keeps what a previous item put in it. Each counter icon switches to its highlighted
         * version when the matching change flag is set, and the owner label depends on member
         * count, isReady() and the current user's role.
         */
        public void bind(CategoryItem category, int position) {
            if (category == null) {
                Logger.error("board is null!!!");
                return;
            }

            BoardItem3 board = category.getBoard();
            if (board == null) {
                return;
            }

            boolean isLibraryBinder = false;
            // isReady() alone sets isLibraryBinder, which later hides the info button, picks the
            // owner label and, in updateRole, the bottom child.
            if (board.isReady()) {
                isLibraryBinder = true;
            }

            // button tag
            approveButton.setTag(position);
            // onClick casts these tags back to Integer, so each button's position must be set here
            // before its row can be clicked.
            rejectButton.setTag(position);
            infoButton.setTag(position);

            // Example: a ready board owned by someone else hides the info button; the same board
            // owned by the current user, or any board that is not ready, shows it.
            infoButton.setVisibility((isLibraryBinder && !board.isCurrentUserOwner()) ? View.GONE : View.VISIBLE);

            // thumbnail
            loadCover(board);

            if (category.hasCountChanged()) {
                pageCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pages_actived, 0, 0, 0);
            } else {
                pageCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pages_normal, 0, 0, 0);
            }
            pageCount.setText(String.valueOf(board.getPageCount()));

            if (category.hasPagesChanged()) {
                commentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comments_actived, 0, 0, 0);
            } else {
                commentCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comments_normal, 0, 0, 0);
            }
            commentCount.setText(String.valueOf(board.getCommentCount()));

            if (category.hasUpdatesChanged()) {
                memberCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_actived, 0, 0, 0);
            } else {
                memberCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_normal, 0, 0, 0);
            }
            // The member count appears only when there is more than one member. Otherwise it is
            // INVISIBLE rather than GONE, so the row keeps its spacing.
            boolean isShared = board.getMemberCount() > 1;
            if (isShared) {
                memberCount.setVisibility(View.VISIBLE);
            } else {
                memberCount.setVisibility(View.INVISIBLE);
            }
            memberCount.setText(String.valueOf(board.getMemberCount()));

            // Four labels result: a member of a board that is not ready gets the blue
            // Library_Binder text in either branch; otherwise a shared board reads
            // My_Shared_Binder for its owner or Shared_by with the owner's display name (empty
            // with no owner), and an unshared one reads My_Private_Binder. Color and text are both
            // set on every path because the view may be recycled from another row.
            if (isShared) {
                if (board.isCurrentUserMember() && !isLibraryBinder) {
                    ownerText.setTextColor(Color.BLUE);
                    ownerText.setText(R.string.Library_Binder);
                } else {
                    ownerText.setTextColor(Color.WHITE);
                    if (board.isCurrentUserOwner()) {
                        ownerText.setText(R.string.My_Shared_Binder);
                    } else {
                        UserProfile owner = board.getOwner();
                        if (owner != null) {
                            ownerText.setText(ApplicationDelegate.getFormattedString(R.string.Shared_by, new Object[]{owner.getDisplayName()}));
                        } else {
                            ownerText.setText("");
                        }
                    }
                }
            } else {
                if (board.isCurrentUserMember() && !isLibraryBinder) {
                    ownerText.setTextColor(Color.BLUE);
                    ownerText.setText(R.string.Library_Binder);
                } else {
                    ownerText.setTextColor(Color.WHITE);
                    ownerText.setText(R.string.My_Private_Binder);
                }
            }

            // Name
            String name = board.getBoardName();
            setName(name);

            updateRole(board);

            // Runs after the counter icons are chosen, so a selected item always ends with normal
            // icons; clearing the flag lets the next bind show highlights again if the change
            // flags still hold.
            if (category.isSelected()) {
                resetIcons();
                category.setSelected(false);
            }
        }

        private void setName(CharSequence name) {
            nameText.setText(name);
        }

        private void loadCover(BoardItem3 board) {
            if (board == null) {
                return;
            }
            // Hidden covers load with an empty URL, but the archived flag is still passed either
            // way.
            String imageUrl = "";
            if (!hideCover)
                imageUrl = board.getThumbnailUrl();

            ImageLoader.loadThumbnail(thumbnail, imageUrl, board.isArchived());
        }

        /**
         * A board member or a ready board shows child 0 of the bottom switcher with a white name;
         * any other status shows child 1 with an orange name. A null board leaves both switcher
         * and color as they were.
         */
        private void updateRole(BoardItem3 board) {
            nameText.setVisibility(View.VISIBLE);
            if (board != null) {
                if (board.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_MEMBER || board.isReady()) {
                    bottomSwitcher.setDisplayedChild(0);
                    nameText.setTextColor(ThemeConstants.brandWhite);
                } else {
                    bottomSwitcher.setDisplayedChild(1);
                    nameText.setTextColor(ThemeConstants.brandOrange);
                }
            }
        }
    }

    /**
     * The base adapter gets the application context, not the caller's; l may be null.
     */
    public BinderListAdapter(OnBinderActionListener l) {
        super(ApplicationDelegate.getContext());
        this.listener = l;
    }

    /**
     * One row layout only; getItemViewType returns 0 for every position, the one case bindView2
     * and newView2 handle.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    protected void bindView2(View view, Context context, int position) {
        Logger.debug(TAG, "bindView(), position = " + position);
        CategoryItem category = getItem(position);
        int type = getItemViewType(position);

        // The holder was attached as the tag in newView2, so the view passed in must have been
        // created there.
        BinderViewHolder holder = (BinderViewHolder) view.getTag();

        switch (type) {
            case 0:
                holder.bind(category, position);
                break;
        }
    }

    /**
     * Value of view type is defined as following:
     * <li>0: default board item
     */
    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int requestedType) {
        Logger.debug(TAG, "newView(), position = " + position);

        // Because getItemViewType is always 0, the inflate branch always runs and view is never
        // null below.
        BinderViewHolder holder = new BinderViewHolder();
        int type = getItemViewType(position);
        View view = null;
        switch (type) {
            case 0:
                // Inflated with no parent, so the XML root's layout params are not applied;
                // applyCardSize sets them afterwards.
                view = LayoutInflater.from(context).inflate(R.layout.row_binder_cover, null);

                holder.bottomSwitcher = (ViewSwitcher) view.findViewById(R.id.vs_bottom);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_binder_thumbnail);

                holder.pageCount = (TextView) view.findViewById(R.id.img_tv_page_count);
                holder.commentCount = (TextView) view.findViewById(R.id.img_tv_comment_count);
                holder.memberCount = (TextView) view.findViewById(R.id.img_tv_member_count);

                holder.ownerText = (TextView) view.findViewById(R.id.tv_binder_owner);
                holder.nameText = (TextView) view.findViewById(R.id.tv_binder_name);

                holder.approveButton = (Button) view.findViewById(R.id.btn_binder_approve);
                holder.rejectButton = (Button) view.findViewById(R.id.btn_binder_reject);
                // All three buttons share this adapter as listener and are told apart by view id
                // in onClick.
                holder.approveButton.setOnClickListener(this);
                holder.rejectButton.setOnClickListener(this);

                holder.infoButton = (ImageView) view.findViewById(R.id.btn_info);
                holder.infoButton.setOnClickListener(this);

                CalligraphyUtils.applyFontToTextView(context, holder.pageCount, "fonts/ProximaNova-Reg.otf");
                CalligraphyUtils.applyFontToTextView(context, holder.commentCount, "fonts/ProximaNova-Reg.otf");
                CalligraphyUtils.applyFontToTextView(context, holder.memberCount, "fonts/ProximaNova-Reg.otf");
                CalligraphyUtils.applyFontToTextView(context, holder.ownerText, "fonts/ProximaNova-Reg.otf");
                CalligraphyUtils.applyFontToTextView(context, holder.nameText, "fonts/ProximaNova-Reg.otf");
                CalligraphyUtils.applyFontToTextView(context, holder.approveButton, "fonts/ProximaNova-Reg.otf");
                CalligraphyUtils.applyFontToTextView(context, holder.rejectButton, "fonts/ProximaNova-Reg.otf");
                ViewRecycler.registerImageView(this, holder.thumbnail);
                break;

            default:
                break;
        }

        if (null != view) {
            applyCardSize(context, view);
            view.setTag(holder);
        }
        ViewRecycler.registerView(this, view);
        return view;
    }

    /**
     * Height is the screen width times the second entry of the ratio pair, tileRatio on tablets
     * and cardRatio otherwise, and width fills the parent. Example: a 1080-pixel-wide phone with
     * cardRatio[1] of 0.5 gives rows 540 pixels high, the cast dropping any fraction.
     */
    private void applyCardSize(Context context, View view) {
        final float screenWidth = AppUtils.getScreenSize(context).width;
        int height;
        if (AndroidUtils.isTablet(context)) {
            height = (int) (screenWidth * ThemeConstants.tileRatio[1]);
        } else {
            height = (int) (screenWidth * ThemeConstants.cardRatio[1]);
        }
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(lp);
    }

    /**
     * Removes only the first item whose board matches by isSameBoard() or by reference, skipping
     * null items, then refreshes; returns false when nothing matches.
     */
    public boolean removeBinder(BoardItem3 board) {
        for (int index = 0; index < items.size(); index++) {
            CategoryItem item = items.get(index);

            if (item == null) {
                continue;
            }

            BoardItem3 b = item.getBoard();
            if (b != null && (b.isSameBoard(board) || board == b)) {
                items.remove(index);
                notifyDataSetChanged();
                return true;
            }
        }

        return false;
    }

    public void sortItems() {
        super.sort(NEWEST_FIRST);
    }

    /**
     * Orders by board creation time, larger first; items that are null or have a null board sort
     * after all others and tie with each other. Example: created times 200 and 100 give a
     * difference of 100, so compare returns -1 and the 200 item comes first. Only the sign of the
     * long difference is used, so it is never cast down to int.
     */
    public static final Comparator<CategoryItem> NEWEST_FIRST = new Comparator<CategoryItem>() {
        @Override
        public int compare(CategoryItem c1, CategoryItem c2) {
            BoardItem3 b1 = c1 != null ? c1.getBoard() : null;
            BoardItem3 b2 = c2 != null ? c2.getBoard() : null;
            if (b1 != null && b2 != null) {
                long result = b1.getCreatedTime() - b2.getCreatedTime();
                return result < 0 ? 1 : (result > 0 ? -1 : 0);
            }
            if (b1 == null && b2 == null) {
                return 0;
            }
            return b1 == null ? 1 : -1;
        }
    };

    /**
     * Replaces the board of the first matching item in place and refreshes; with no match, wraps
     * the board in a new CategoryItem and inserts it.
     */
    public void addOrUpdateBinder(BoardItem3 board) {
        boolean exist = false;
        for (int i = 0; i < items.size(); i++) {
            CategoryItem item = items.get(i);

            BoardItem3 b;
            // Matches by reference or isSameBoard(), as containsBinder does.
            if (item != null && (b = item.getBoard()) != null && (b == board || b.isSameBoard(board))) {
                item.setBoard(board);
                notifyDataSetChanged();
                exist = true;
                break;
            }
        }

        if (!exist) {
            // On an empty list getCount() - 1 is -1, which is clamped to 0 so insert gets a valid
            // index.
            int position = getCount() - 1;
            if (position < 0) {
                position = 0;
            }
            super.insert(new CategoryItem(board), position);
            notifyDataSetChanged();
        }
    }

    private void approveItem(int position) {
        if (listener != null) {
            listener.onApprove(position);
        }
    }

    private void rejectItem(int position) {
        if (listener != null) {
            listener.onReject(position);
        }
    }

    /**
     * Unlike removeBinder and addOrUpdateBinder, matches only through isSameBoard(), with no
     * reference check.
     */
    public boolean containsBinder(BoardItem3 board) {
        for (int index = 0; index < items.size(); index++) {
            CategoryItem item = items.get(index);

            BoardItem3 b;
            if (item != null && (b = item.getBoard()) != null && b.isSameBoard(board)) {
                return true;
            }

        }

        return false;
    }

    /**
     * The tag is the position stored by bind; the info branch checks the listener here, while
     * approve and reject check it in their helpers.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_binder_approve) {
            approveItem((Integer) v.getTag());

        } else if (id == R.id.btn_binder_reject) {
            rejectItem((Integer) v.getTag());

        } else if (id == R.id.btn_info) {
            if (listener != null) {
                listener.onInfo((Integer) v.getTag());
            }
        }
    }
}
