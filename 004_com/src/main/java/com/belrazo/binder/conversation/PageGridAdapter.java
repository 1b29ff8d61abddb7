/*
 * Adapts a list of pages and page groups into grid cells of five kinds, chosen per position from
 * the page type and, for groups, how many child pages the repository returns. `newView` inflates
 * the layout for that kind, caches its child views in a `ViewHolder` stored as the view tag, and
 * sets the cell height from the screen width. `bindView` then fills the cached views: thumbnail,
 * title line, new badge, comment count and selection box. Selection state comes from the inherited
 * `checkedStates` together with `selectionMode`. The adapter itself handles clicks on media play
 * buttons and group settings buttons; the group popup's item clicks go to an externally supplied
 * listener, which can read the group that was tapped through `getSelectedGroup`.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.adapter.ItemListAdapter;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.SquareImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageGridAdapter extends ItemListAdapter<PageItem> implements View.OnClickListener {

    private static final String TAG = PageGridAdapter.class.getSimpleName();

    // View types: video/note/audio, image/pdf, web/url, whiteboard, page group
    private static final int VIEW_TYPE_MEDIA = 0;
    private static final int VIEW_TYPE_IMAGE = 1;
    private static final int VIEW_TYPE_WEB = 2;
    private static final int VIEW_TYPE_WHITEBOARD = 3;
    /**
     * These values are used as view type indexes 0 to 4 and must stay below the count returned by
     * `getViewTypeCount`.
     */
    private static final int VIEW_TYPE_GROUP = 4;

    /**
     * When true, page thumbnails are not loaded; single pages fall back to a generated drawable.
     */
    private boolean hideThumbnails;

    /**
     * Only stores the flag; cells already on screen change only when they are bound again.
     */
    public void setScrolling(boolean hideThumbnails) {
        this.hideThumbnails = hideThumbnails;
    }

    /**
     * `newView` fills only the fields its layout provides, and `findViewById` returns null for ids
     * missing from a layout, so any field can be null depending on the view type.
     */
    public static class ViewHolder {
        public ImageView thumbnail;

        public ImageView webIndicator;

        public ImageView playButton;
        public ImageView mediaIcon;

        public TextView pageInfo;
        public TextView commentCount;
        public TextView newBadge;
        public CheckBox selectedBox;

        /**
         * Three slots, filled from the `iv_page0` to `iv_page2` views of the group layout.
         */
        public SquareImageView[] groupThumbnails = new SquareImageView[3];
        public TextView groupName;
        public View groupIndicator;
        public ImageButton settingsButton;
    }

    /**
     * Its last activity time is the cutoff for showing the "New" badge.
     */
    private BoardItem3 binder;
    private boolean selectionMode;

    /**
     * Set when a group's settings menu opens, so the menu listener can find which group the menu
     * belongs to.
     */
    private PageItem selectedGroup;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;

    /**
     * Supplies child pages for groups; when null, groups are never bound and count as having 0
     * pages.
     */
    private BoardBase pageRepository;

    public PageGridAdapter(Context context, BoardItem3 binder, BoardBase pageRepository) {
        super(context);
        this.binder = binder;
        this.pageRepository = pageRepository;
    }

    public void setMenuItemClickListener(PopupMenu.OnMenuItemClickListener l) {
        this.menuItemClickListener = l;
    }

    /**
     * Linear scan comparing with `isSamePage` rather than `equals`; returns -1 for a null page or
     * an empty list.
     */
    public int indexOfItem(PageItem page) {
        if (items == null || items.isEmpty() || page == null)
            return -1;

        for (int i = 0; i < items.size(); i++) {
            if (page.isSamePage(items.get(i)))
                return i;
        }

        return -1;
    }

    /**
     * The view type is recomputed here and must match the type the recycled view was created with,
     * otherwise the holder fields this method reads may be missing.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        PageItem page = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        final int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_MEDIA:
                bindMedia(page, holder);
                bindPageInfo(position, page, holder);
                break;
            case VIEW_TYPE_IMAGE:
            case VIEW_TYPE_WEB:
            case VIEW_TYPE_WHITEBOARD:
                bindImage(page, holder);
                bindPageInfo(position, page, holder);
                break;
            case VIEW_TYPE_GROUP:
                // Group cells use the null-checking `updateSelection`, while page cells go through
                // `bindPageInfo`, which expects `pageInfo` and `selectedBox` to exist.
                bindGroup(page, holder, position);
                updateSelection(position, page, holder);
                break;
            default:
                break;
        }
    }

    /**
     * The check box appears only in selection mode and the settings button only outside it, so the
     * two never show together.
     */
    private void updateSelection(int position, PageItem page, ViewHolder holder) {
        boolean isSelected = checkedStates.get(position);
        if (holder.selectedBox != null) {
            holder.selectedBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.selectedBox.setChecked(isSelected);
        }

        if (holder.settingsButton != null)
            holder.settingsButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
    }

    private void bindPageInfo(int position, PageItem page, ViewHolder holder) {
        // Example: position 4 with title "Intro" shows "5  Intro", with two spaces.
        holder.pageInfo.setText(String.format("%s  %s", formatPageNumber(position), page.getPageTitle()));

        boolean isSelected = checkedStates.get(position);
        holder.selectedBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.selectedBox.setChecked(isSelected);
        // The new badge must be bound first, because `bindCommentCount` reads the badge's
        // visibility.
        bindNewIndicator(page, holder);
        bindCommentCount(page, holder);

        // Only the web layout has this view. `PAGE_TYPE_WEB` shows the `note_indicator` drawable
        // and `PAGE_TYPE_URL` shows `web_indicator`.
        if (holder.webIndicator != null) {
            if (page.getPageType() == PageType.PAGE_TYPE_WEB) {
                holder.webIndicator.setVisibility(View.VISIBLE);
                holder.webIndicator.setImageResource(R.drawable.note_indicator);
            } else if (page.getPageType() == PageType.PAGE_TYPE_URL) {
                holder.webIndicator.setVisibility(View.VISIBLE);
                holder.webIndicator.setImageResource(R.drawable.web_indicator);
            } else {
                holder.webIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Page numbers are 1-based; the method is protected so subclasses can change the format.
     */
    protected String formatPageNumber(int position) {
        return String.valueOf(position + 1);
    }

    /**
     * Group indicator colors, picked by position modulo the array length; for example, position 7
     * uses index 2.
     */
    public final static int[] GROUP_COLORS = new int[]{0xff004499, 0xff425900, 0xff660000,
            0xff630063, 0xff7a5100};

    private void setGroupColor(ViewHolder holder, int position) {
        if (holder.groupIndicator != null) {
            holder.groupIndicator.setBackgroundColor(GROUP_COLORS[position % GROUP_COLORS.length]);
        }
    }

    /**
     * A page counts as new when it was created strictly after the binder's last activity time.
     * Without a binder the cutoff is the current time, so in practice the badge stays hidden.
     */
    private void bindNewIndicator(PageItem page, ViewHolder holder) {
        long readTime = 0l;
        if (binder != null) {
            readTime = binder.getLastActivityTime();
        } else {
            readTime = System.currentTimeMillis();
        }
        if (holder.newBadge != null && page != null) {
            holder.newBadge.setText(R.string.New);
            if (page.getCreatedTime() > readTime) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The count is hidden when it is zero, when the new badge is visible, or in selection mode, so
     * it never appears next to the badge.
     */
    private void bindCommentCount(PageItem page, ViewHolder holder) {
        boolean newBadgeVisible = false;
        if (holder.newBadge != null) {
            newBadgeVisible = (holder.newBadge.getVisibility() == View.VISIBLE);
        }
        if (holder.commentCount != null && page != null) {
            int commentCount = page.countVisibleItems();
            holder.commentCount.setText(String.valueOf(commentCount));
            if (commentCount > 0 && !newBadgeVisible && !selectionMode) {
                holder.commentCount.setVisibility(View.VISIBLE);
            } else {
                holder.commentCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns before touching any view when there is no repository, the page is not a group, or
     * the group has fewer than two children.
     */
    private void bindGroup(final PageItem page, ViewHolder holder, int position) {
        if (pageRepository == null)
            return;

        if (!(page instanceof PageGroupItem)) {
            return;
        }

        if (holder.settingsButton != null)
            holder.settingsButton.setTag(page);

        PageGroupItem group = (PageGroupItem) page;
        List<PageItem> pages = pageRepository.getChildPages(group);

        // If there is only one element in the group, we will show like a single page
        if (pages == null || pages.size() <= 1)
            return;

        if (holder.groupName != null)
            holder.groupName.setText(group.getPageGroupName());

        if (holder.pageInfo != null) {
            // Example: position 2 with 7 child pages gives "3・7 " followed by the localized
            // "Pages" string.
            String pageInfo = String.format("%s・%s", formatPageNumber(position), String.format("%d %s", pages.size(), ApplicationDelegate.getString(R.string.Pages)));
            holder.pageInfo.setText(pageInfo);
        }

        // init all page thumbnails
        for (int i = 0; i < 3; i++) {
            if (holder.groupThumbnails[i] != null)
                holder.groupThumbnails[i].setVisibility(View.INVISIBLE);
        }

        // At most the first three child pages are previewed.
        int showSize = pages.size() > 3 ? 3 : pages.size();
        String thumbnailPath = null;
        for (int i = 0; i < showSize; i++) {
            if (holder.groupThumbnails[i] != null) {
                if (!hideThumbnails)
                    thumbnailPath = pages.get(i).loadThumbnail();
                ImageLoader.loadImage(holder.groupThumbnails[i], thumbnailPath);
                holder.groupThumbnails[i].setVisibility(View.VISIBLE);
            }
        }

        // The color depends only on grid position, not on the group itself.
        setGroupColor(holder, position);
    }

    /**
     * The path starts empty, so hidden thumbnails and pages whose thumbnail path is empty both get
     * the generated placeholder.
     */
    private void bindThumbnail(PageItem page, ViewHolder holder) {
        if (page == null)
            return;
        String thumbnailPath = "";
        if (!hideThumbnails) {
            thumbnailPath = page.loadThumbnail();
        }
        if (TextUtils.isEmpty(thumbnailPath)) {
            // use default image
            Drawable drawable = BinderDisplayUtils.createPageThumbnail(page);
            holder.thumbnail.setImageDrawable(drawable);
        } else {
            ImageLoader.loadImage(holder.thumbnail, thumbnailPath);
        }
    }

    /**
     * The page is stored on the play button so `playMedia` can read it on click; the media icon is
     * always hidden.
     */
    private void bindMedia(PageItem page, ViewHolder holder) {
        bindThumbnail(page, holder);
        if (holder.playButton != null) {
            holder.playButton.setTag(page);
            holder.playButton.setImageResource(R.drawable.play_button);
        }
        if (holder.mediaIcon != null) {
            holder.mediaIcon.setVisibility(View.GONE);
        }
    }

    private void bindImage(PageItem page, ViewHolder holder) {
        bindThumbnail(page, holder);
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * A null page maps to the image type. A group with a null page type is always a group cell,
     * and any other group is one only with more than one child. A one-child group is drawn as its
     * own page type, for example a PDF-typed group with one child becomes `VIEW_TYPE_IMAGE`. Each
     * call for a group queries the repository.
     */
    @Override
    public int getItemViewType(int position) {
        PageItem page = this.getItem(position);
        if (page == null)
            return VIEW_TYPE_IMAGE;

        if (page.isPageGroup()) {
            // Group
            if (page.getPageType() == null) {
                return VIEW_TYPE_GROUP;
            }

            if (countGroupPages(page) > 1) {
                return VIEW_TYPE_GROUP;
            } else {
                return getViewTypeForPage(page);
            }
        } else {
            return getViewTypeForPage(page);
        }
    }

    /**
     * A null or unlisted page type falls back to the image cell.
     */
    private int getViewTypeForPage(PageItem page) {
        PageType pageType = page.getPageType();
        if (pageType == null) {
            return VIEW_TYPE_IMAGE;
        }
        switch (pageType) {
            case PAGE_TYPE_IMAGE:
            case PAGE_TYPE_PDF:
                return VIEW_TYPE_IMAGE;
            case PAGE_TYPE_VIDEO:
            case PAGE_TYPE_NOTE:
            case PAGE_TYPE_AUDIO:
                return VIEW_TYPE_MEDIA;
            case PAGE_TYPE_WEB:
            case PAGE_TYPE_URL:
                return VIEW_TYPE_WEB;
            case PAGE_TYPE_WHITEBOARD:
                return VIEW_TYPE_WHITEBOARD;
            default:
                break;
        }
        return VIEW_TYPE_IMAGE;
    }

    /**
     * Layouts are inflated without a parent, so `setItemSize` must supply `AbsListView` layout
     * params afterwards.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        View view = null;
        ViewHolder holder = new ViewHolder();
        final int type = getItemViewType(position);

        switch (type) {
            case VIEW_TYPE_IMAGE:
                view = LayoutInflater.from(context).inflate(R.layout.page_grid_item_image, null);
                bindViews(view, holder);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
                break;
            case VIEW_TYPE_MEDIA:
                view = LayoutInflater.from(context).inflate(R.layout.page_grid_item_media, null);
                bindViews(view, holder);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
                holder.playButton = (ImageView) view.findViewById(R.id.iv_media_play);
                // The adapter receives the click itself; `onClick` dispatches on the view id.
                holder.playButton.setOnClickListener(this);
                holder.mediaIcon = (ImageView) view.findViewById(R.id.media_icon);
                break;
            case VIEW_TYPE_WEB:
                view = LayoutInflater.from(context).inflate(R.layout.page_grid_item_web, null);
                bindViews(view, holder);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
                holder.webIndicator = (ImageView) view.findViewById(R.id.web_indicator);
                break;
            case VIEW_TYPE_WHITEBOARD:
                view = LayoutInflater.from(context).inflate(R.layout.page_grid_item_whiteboard, null);
                bindViews(view, holder);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
                break;
            case VIEW_TYPE_GROUP:
                view = LayoutInflater.from(context).inflate(R.layout.page_grid_item_group, null);
                bindViews(view, holder);
                holder.groupThumbnails[0] = (SquareImageView) view.findViewById(R.id.iv_page0);
                holder.groupThumbnails[1] = (SquareImageView) view.findViewById(R.id.iv_page1);
                holder.groupThumbnails[2] = (SquareImageView) view.findViewById(R.id.iv_page2);
                holder.groupName = (TextView) view.findViewById(R.id.tv_group_name);
                holder.groupIndicator = view.findViewById(R.id.group_indicator_container);
                holder.settingsButton = (ImageButton) view.findViewById(R.id.btn_group_setting);
                holder.settingsButton.setOnClickListener(this);
                break;
            default:
                break;
        }
        if (view != null) {
            view.setTag(holder);
            setItemSize(context, view);
        }

        ViewRecycler.registerView(this, view);
        return view;
    }

    /**
     * Child views shared by all layouts; any of them can be null where a layout lacks the id.
     */
    private void bindViews(View view, ViewHolder holder) {
        holder.pageInfo = (TextView) view.findViewById(R.id.tv_page_info);
        holder.selectedBox = (CheckBox) view.findViewById(R.id.iv_page_selected);
        holder.commentCount = (TextView) view.findViewById(R.id.tv_page_comments);
        holder.newBadge = (TextView) view.findViewById(R.id.iv_new_indicator);
    }

    /**
     * Returns 0 when either the repository or its child list is null.
     */
    private int countGroupPages(PageItem page) {
        if (pageRepository == null)
            return 0;
        List<PageItem> pages = pageRepository.getChildPages(page);
        if (pages == null)
            return 0;
        return pages.size();
    }

    /**
     * Height is the screen width times element 1 of the tablet or phone ratio, truncated to an
     * int. For example, width 1080 and a ratio of 0.5 give 540.
     */
    private void setItemSize(Context context, View view) {
        float sreenWidth = AppUtils.getScreenWidth(context);
        int itemHeight = 0;
        if (AndroidUtils.isTablet(context)) {
            itemHeight = (int) (ThemeConstants.bannerRatio[1] * sreenWidth);
        } else {
            itemHeight = (int) (ThemeConstants.logoRatio[1] * sreenWidth);
        }
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_media_play) {
            Log.d(TAG, "Play media");
            playMedia(v);
        } else if (id == R.id.btn_group_setting) {
            showGroupMenu(v);
        }
    }

    /**
     * The group is recorded before the menu shows so the external listener can read it back. The
     * three items share group `Menu.FIRST + 9` and get item ids 0, 1 and 2 (Rename, Ungroup,
     * Share), which is how a listener tells them apart.
     */
    private void showGroupMenu(View anchor) {
        Object tag = anchor.getTag();
        if (tag instanceof PageItem) {
            selectedGroup = (PageItem) tag;

            PopupMenu mmenu = new PopupMenu(getContext(), anchor);
            mmenu.setOnMenuItemClickListener(menuItemClickListener);

            int order = 0;
            mmenu.getMenu().add(Menu.FIRST + 9, order++, Menu.NONE, R.string.Rename);
            mmenu.getMenu().add(Menu.FIRST + 9, order++, Menu.NONE, R.string.Ungroup);
            mmenu.getMenu().add(Menu.FIRST + 9, order++, Menu.NONE, R.string.Share);

            mmenu.show();
        }
    }

    /**
     * A local file path is preferred and wrapped with the file scheme; otherwise the page's
     * content URI is used, and if both are absent nothing plays. Video and note pages go to the
     * video player, audio to the audio player, and other types are ignored.
     */
    private void playMedia(View anchor) {
        PageItem page = (PageItem) anchor.getTag();
        if (page == null) {
            return;
        }
        String vectorPath = page.getLocalVector();
        Log.d(TAG, "getVectorPath() = " + vectorPath);
        if (page.getPageType() == PageType.PAGE_TYPE_VIDEO || page.getPageType() == PageType.PAGE_TYPE_NOTE) {
            if (!TextUtils.isEmpty(vectorPath)) {
                AppUtils.playVideo(ApplicationDelegate.getContext(), Scheme.FILE.wrap(vectorPath));
            } else {
                URI vectorUri = page.resolveContentUri();
                if (vectorUri != null) {
                    AppUtils.playVideo(ApplicationDelegate.getContext(), vectorUri.toString());
                }
            }
        } else if (page.getPageType() == PageType.PAGE_TYPE_AUDIO) {
            if (!TextUtils.isEmpty(vectorPath)) {
                AppUtils.playAudio(ApplicationDelegate.getContext(), Scheme.FILE.wrap(vectorPath));
            } else {
                URI vectorUri = page.resolveContentUri();
                if (vectorUri != null) {
                    AppUtils.playAudio(ApplicationDelegate.getContext(), vectorUri.toString());
                }
            }
        }
    }

    /**
     * Removes every group entry matching via `isSamePageGroup`, not just the first, and leaves
     * plain pages alone. It returns whether anything was removed and does not notify observers
     * itself.
     */
    public boolean removeGroupItems(PageGroupItem group) {
        if (items == null || items.size() == 0)
            return false;
        Iterator<PageItem> iter = items.iterator();
        boolean isChanged = false;
        while (iter.hasNext()) {
            PageItem p = iter.next();
            if (p instanceof PageGroupItem) {
                if (group.isSamePageGroup((PageGroupItem) p)) {
                    iter.remove();
                    isChanged = true;
                }
            }

        }
        return isChanged;
    }

    PageItem getSelectedGroup() {
        return selectedGroup;
    }

    /**
     * The pages at the checked positions, in position order.
     */
    public List<PageItem> getSelectedPages() {
        // Positions come from the inherited `getSelectedPositions`, and each maps to the item
        // currently at that position.
        List<PageItem> pages = new ArrayList<PageItem>();
        for (int position : getSelectedPositions()) {
            pages.add(getItem(position));
        }
        return pages;
    }

    /**
     * Leaving selection mode clears every check. The refresh always runs so check boxes, settings
     * buttons and comment counts redraw for the new mode.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            super.clearSelection();
        }
        super.notifyDataSetChanged();
    }

    public void reset() {
    }

}
