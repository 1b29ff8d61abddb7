/*
 * Backs the global search result list. Row 0 is a filter header and every later row shows one
 * search hit, so a position maps to the item at position minus one. getItemViewType picks a layout
 * from the hit's type string, and onBindViewHolder fills that layout through a per-type bind
 * method. It also attaches a ResultClickListener, which later calls back into the controller and
 * showNotExistsDialog. The keywords drive a shared highlighter for titles and text. The header
 * bind also drives paging: it compares the stored resultCount with the list size and asks the
 * result action listener for more until 21 or more hits exist.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Util;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.BrandingAlertDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.WordToSpan;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.mepsdk.helper.MXCoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids. TYPE_HEADER is used only for position 0; the others are derived from the
     * item's type string.
     */
    public static final int TYPE_HEADER       = 0;
    public static final int TYPE_MESSAGES     = 1;
    public static final int TYPE_FILES        = 2;
    public static final int TYPE_TODOS        = 3;
    public static final int TYPE_MEETINGS     = 4;
    public static final int TYPE_TRANSACTIONS = 5;

    /**
     * ResultClickListener and BinderQueryCallback also use this tag when they log query errors.
     */
    static final String LOG_TAG = SearchResultAdapter.class.getSimpleName();
    /**
     * Starts empty, so getItemCount returns 1 (the header alone) before any results arrive.
     */
    private List<GlobalSearchInteractor.Item> items = new ArrayList<>();
    private String keywords;
    private WordToSpan highlighter;
    Context context;
    /**
     * The click callbacks check this for null before each use.
     */
    GlobalSearchControllerImpl controller;
    private boolean filterActive;
    private int filterCount;
    /**
     * Measured width of a file title view, 0 until the first layout pass reports it.
     * setFileNameText shortens names only once it is non-zero.
     */
    private int contentWidth;
    private View.OnClickListener filterClickListener;
    private GlobalSearchResultLayout.ResultActionListener resultActionListener;
    /**
     * Item count seen by the last header bind. updateFilterView compares it with items.size() to
     * tell whether new results arrived since then. setItems resets it to 0, so a non-empty new
     * result list counts as changed.
     */
    private int resultCount = 0;

    /**
     * Views of the header row. resultCountView is checked for null in updateFilterView, while the
     * other three are used without checks.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout filterLayout;
        TextView filterText;
        TextView filterCountView;
        TextView resultCountView;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);

            filterText = itemView.findViewById(R.id.tv_filter);
            filterLayout = itemView.findViewById(R.id.filter_layout);
            filterCountView = itemView.findViewById(R.id.tv_filter_count);
            resultCountView = itemView.findViewById(R.id.tv_result_count);
        }
    }

    /**
     * One holder type serves all five result layouts. findViewById returns null for views a layout
     * lacks, which is why every bind method checks each view before use.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {
        MXCoverView avatarView;
        TextView binderNameView;
        TextView userNameView;
        TextView timeView;
        TextView contentView;
        ImageView fileIconView;
        TextView titleView;
        TextView dateView;
        TextView monthView;
        View dateLayout;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);

            binderNameView = itemView.findViewById(R.id.tv_result_binder_name);
            avatarView = itemView.findViewById(R.id.user_avatar);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
            fileIconView = itemView.findViewById(R.id.iv_file);
            titleView = itemView.findViewById(R.id.tv_title);
            dateLayout = itemView.findViewById(R.id.layout_date);
            // The date badge background is tinted with the branding colour filter once, when the
            // holder is created, so rebinding does not repeat it.
            if (dateLayout != null) {
                dateLayout.getBackground().setColorFilter(OrgBranding.getInstance()
                        .getBrandingColorFilter());
            }
            monthView = itemView.findViewById(R.id.tv_month);
            dateView = itemView.findViewById(R.id.tv_date);
        }
    }

    /**
     * Center-crops the bitmap to the target size, then rounds its corners with the given radius.
     * Used for every file and signature thumbnail.
     */
    class RoundedCornersTransform extends BitmapTransformation {

        /**
         * Fixed id mixed into the disk cache key, so cached output of this transform is kept
         * separate from output of other transforms.
         */
        private final byte[] ID_BYTES = "com.bumptech.glide.load.resource.bitmap.RoundedCorners"
                .getBytes(CHARSET);

        private int radius;

        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                                   int outWidth, int outHeight) {
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, bitmap, radius);
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
            byte[] radiusData = ByteBuffer.allocate(4).putInt(radius).array();
            messageDigest.update(radiusData);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof RoundedCornersTransform) {
                RoundedCornersTransform other = (RoundedCornersTransform) o;
                return radius == other.radius;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }
    }

    /**
     * Fetches the controller registered under GlobalSearchController and sets the highlight
     * colours. On Android 10 and later in dark mode it uses the dark highlight with white text;
     * otherwise it uses the light highlight with black text.
     */
    public SearchResultAdapter(Context context) {
        this.context = context;
        this.controller = (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");

        highlighter = new WordToSpan();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this.context)) {
            highlighter.setBackgroundHIGHLIGHT(context.getResources().getColor(R.color.highlight_dark))
                    .setColorHIGHLIGHT(Color.WHITE);
        } else {
            highlighter.setBackgroundHIGHLIGHT(context.getResources().getColor(R.color.highlight_light))
                    .setColorHIGHLIGHT(Color.BLACK);
        }
    }

    /**
     * Stores the caller's list object itself, so later addItems calls append into that object.
     * Resetting resultCount makes the next header bind re-evaluate paging.
     */
    public void setItems(List<GlobalSearchInteractor.Item> items) {
        this.items = items;
        resultCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Appends another page and rebinds every row. That includes the header, which recounts the
     * results and may request yet another page.
     */
    public void addItems(List<GlobalSearchInteractor.Item> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The keywords are only stored, because this does not notify; rows pick them up the next time
     * they are bound.
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The header has its own holder. Every other view type, including unknown ones, gets a
        // ResultViewHolder, with the messages layout as the fallback.
        if (viewType == TYPE_HEADER) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_filter, parent, false);
            return new FilterViewHolder(header);
        }
        View item;
        if (viewType == TYPE_MESSAGES) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_messages_item, parent, false);
        } else if (viewType == TYPE_FILES) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_files_item, parent, false);
        } else if (viewType == TYPE_TODOS) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_todos_item, parent, false);
        } else if (viewType == TYPE_MEETINGS) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_meet_item, parent, false);
        } else if (viewType == TYPE_TRANSACTIONS) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_transactions_item, parent, false);
        } else {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_result_messages_item, parent, false);
        }
        return new ResultViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FilterViewHolder) {
            FilterViewHolder holder = (FilterViewHolder) viewHolder;
            updateFilterView(holder);
        } else if (viewHolder instanceof ResultViewHolder) {
            ResultViewHolder holder = (ResultViewHolder) viewHolder;
            // Position 0 is the header, so item rows are offset by one.
            GlobalSearchInteractor.Item item = items.get(position - 1);
            String type = item.getType();
            // Each bind method fills only the views that its type's layout is meant to show.
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                bindCommentItem(holder, item);
            } else if ("file".equals(type) || "signature".equals(type)) {
                bindFileItem(holder, item);
            } else if ("todo".equals(type)) {
                bindTodoItem(holder, item);
            } else if ("session".equals(type)) {
                bindMeetItem(holder, item);
            } else if ("transaction".equals(type)) {
                bindTransactionItem(holder, item);
            }
            // A new listener replaces any earlier one on the recycled row and carries this row's
            // type and item.
            holder.itemView.setOnClickListener(new ResultClickListener(this, type, item));
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the filter header, which is present even when there are no results.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            // Folder hits share the files layout with file and signature hits. Any type not
            // matched here falls back to TYPE_MESSAGES.
            GlobalSearchInteractor.Item item = items.get(position - 1);
            String type = item.getType();
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                return TYPE_MESSAGES;
            } else if ("file".equals(type) || "signature".equals(type) || "folder".equals(type)) {
                return TYPE_FILES;
            } else if ("todo".equals(type)) {
                return TYPE_TODOS;
            } else if ("session".equals(type)) {
                return TYPE_MEETINGS;
            } else if ("transaction".equals(type)) {
                return TYPE_TRANSACTIONS;
            }
        }
        return TYPE_MESSAGES;
    }

    private void bindCommentItem(ResultViewHolder holder, GlobalSearchInteractor.Item item) {
        // Comment-type items must carry a BinderComment. The row shows the binder title, the
        // commenter's avatar and name, the update time, and the comment text with the keywords
        // highlighted.
        BinderComment comment = (BinderComment) item.getEntity();
        if (holder.binderNameView != null) {
            holder.binderNameView.setText(BinderUtil.getDisplayTitle(item.getInnerBoard()));
        }
        if (holder.avatarView != null) {
            MXCoverViewHelper.loadAvatar(holder.avatarView, comment.getCommenter(), false);
        }
        if (holder.timeView != null) {
            holder.timeView.setText(DateFormatUtil.formatTime(comment.getUpdatedTime()));
        }
        if (holder.userNameView != null) {
            holder.userNameView.setText(UserNameUtil.getActorFullName(comment.getCommenter()));
        }
        if (holder.contentView != null) {
            highlighter.setHighlight(comment.getText(), keywords)
                    .into(holder.contentView);
        }
    }

    private void bindFileItem(ResultViewHolder holder, GlobalSearchInteractor.Item item) {
        if ("file".equals(item.getType())) {
            // File rows show the title fitted to the measured width, the creator and creation
            // time, and a thumbnail.
            BinderFile binderFile = (BinderFile) item.getEntity();
            if (holder.binderNameView != null) {
                holder.binderNameView.setText(BinderUtil.getDisplayTitle(item.getInnerBoard()));
            }
            if (holder.titleView != null) {
                // Title width is only known after layout. The first time it is measured, it is
                // stored in the shared contentWidth and every row is rebound so file names can be
                // shortened to fit. Once contentWidth is non-zero, this listener removes
                // itself.
                holder.titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (contentWidth == 0) {
                            contentWidth = holder.titleView.getWidth();
                            notifyDataSetChanged();
                        }
                        if (contentWidth != 0) {
                            holder.titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
                // Runs at once with the current contentWidth. On the very first bind that width is
                // 0, so the full name shows until the rebind that follows layout.
                setFileNameText(holder.titleView, binderFile);
            }
            if (holder.timeView != null) {
                // The creator and time are joined with a bullet character surrounded by spaces.
                holder.timeView.setText(UserNameUtil.getActorFullName(binderFile.getCreator())
                        + " \u2022 " + DateFormatUtil.formatTime(binderFile.getCreatedTime()));
            }
            if (holder.fileIconView != null) {
                RequestOptions options = new RequestOptions();
                // A first page that has no thumbnail path and page type 0 is drawn as a generated
                // whiteboard image, which also serves as the placeholder and error image.
                // Otherwise the page's thumbnail path is loaded, with the icon for the file's
                // extension as the placeholder and error image.
                if (binderFile.getFirstPage() != null && TextUtils.isEmpty(binderFile.getFirstPage().getThumbnailPath())
                        && binderFile.getFirstPage().getType() == 0) {
                    options.transform(new RoundedCornersTransform(ApplicationDelegate
                            .getDimen(R.dimen.dimen_6)));
                    options.placeholder(BinderPageUtil.createWhiteboardHolder(binderFile.getFirstPage())).error(BinderPageUtil
                            .createWhiteboardHolder(binderFile.getFirstPage()));
                    Glide.with(context)
                            .load(BinderPageUtil.createWhiteboardHolder(binderFile.getFirstPage()))
                            .apply(options)
                            .skipMemoryCache(false)
                            .into(holder.fileIconView);
                } else {
                    options.transform(new RoundedCornersTransform(ApplicationDelegate
                            .getDimen(R.dimen.dimen_6)));
                    options.placeholder(BinderFileUtil.getFileTypeIcon(CoreFileUtil.getFileExtension(binderFile))).error(BinderFileUtil
                            .getFileTypeIcon(CoreFileUtil.getFileExtension(binderFile)));
                    Glide.with(context)
                            .load(binderFile.getFirstPage() != null ? binderFile.getFirstPage().getThumbnailPath() : "")
                            .apply(options)
                            .skipMemoryCache(false)
                            .into(holder.fileIconView);
                }
            }
        } else if ("signature".equals(item.getType())) {
            // Signature rows differ from file rows in two ways: the name is highlighted without
            // width fitting, and the time shown is the update time rather than the creation time.
            SignatureFile signatureFile = (SignatureFile) item.getEntity();
            if (holder.binderNameView != null) {
                holder.binderNameView.setText(BinderUtil.getDisplayTitle(item.getInnerBoard()));
            }
            if (holder.titleView != null) {
                highlighter.setHighlight(signatureFile.getName(), keywords)
                        .into(holder.titleView);
            }
            if (holder.timeView != null) {
                holder.timeView.setText(UserNameUtil.getActorFullName(signatureFile.getCreator())
                        + " \u2022 " + DateFormatUtil.formatTime(signatureFile.getUpdatedTime()));
            }
            if (holder.fileIconView != null) {
                RequestOptions options = new RequestOptions();
                if (signatureFile.getFirstPage() != null && TextUtils.isEmpty(signatureFile.getFirstPage().getThumbnailPath())
                        && signatureFile.getFirstPage().getType() == 0) {
                    options.transform(new RoundedCornersTransform(ApplicationDelegate
                            .getDimen(R.dimen.dimen_6)));
                    options.placeholder(BinderPageUtil.createWhiteboardHolder(signatureFile.getFirstPage())).error(BinderPageUtil
                            .createWhiteboardHolder(signatureFile.getFirstPage()));
                    Glide.with(context)
                            .load(BinderPageUtil.createWhiteboardHolder(signatureFile.getFirstPage()))
                            .apply(options)
                            .skipMemoryCache(false)
                            .into(holder.fileIconView);
                } else {
                    options.transform(new RoundedCornersTransform(ApplicationDelegate
                            .getDimen(R.dimen.dimen_6)));
                    options.placeholder(BinderFileUtil.getFileTypeIcon(CoreFileUtil.getFileExtension(signatureFile))).error(BinderFileUtil
                            .getFileTypeIcon(CoreFileUtil.getFileExtension(signatureFile)));
                    Glide.with(context)
                            .load(signatureFile.getFirstPage() != null ? signatureFile.getFirstPage().getThumbnailPath() : "")
                            .apply(options)
                            .skipMemoryCache(false)
                            .into(holder.fileIconView);
                }
            }
        }
    }

    /**
     * Shortens a file name that does not fit on one line at contentWidth, leaving room for the
     * ellipsis and the extension. Example: for report_for_quarter_two.pdf (26 chars) with 20 chars
     * fitting and extension pdf, 20 - 3 - 3 = 14, giving report_for_qua + ... + .pdf. If that
     * count is 0 or less, or contentWidth is still 0, the full name is shown.
     */
    private void setFileNameText(TextView view, BinderFile file) {
        String content = file.getName();
        if (contentWidth != 0) {
            int charCount = getFittingCharCount(content, view.getPaint(), contentWidth);
            if (content.length() > charCount) {
                String extension = CoreFileUtil.getFileExtension(file);
                int length = TextUtils.isEmpty(extension) ? 0 : extension.length();
                if ((charCount - 3 - length) > 0) {
                    content = content.substring(0, charCount - 3 - length) + "..."
                            + (TextUtils.isEmpty(extension) ? "" : "." + extension);
                }
            }
        }
        // Highlighting runs on the shortened text, so a keyword cut away by the ellipsis is not
        // highlighted.
        highlighter.setHighlight(content, keywords).into(view);
    }

    private void bindTodoItem(ResultViewHolder holder, GlobalSearchInteractor.Item item) {
        BinderTodo binderTodo = (BinderTodo) item.getEntity();
        if (holder.binderNameView != null) {
            holder.binderNameView.setText(BinderUtil.getDisplayTitle(item.getInnerBoard()));
        }
        if (holder.titleView != null) {
            highlighter.setHighlight(binderTodo.getName(), keywords).into(holder.titleView);
        }
        if (holder.timeView != null) {
            holder.timeView.setText(UserNameUtil.getActorFullName(binderTodo.getCreator())
                    + " \u2022 " + DateFormatUtil.formatTime(binderTodo.getCreatedTime()));
        }
    }

    private void bindMeetItem(ResultViewHolder holder, GlobalSearchInteractor.Item item) {
        // Meeting rows show the start and end times as a range, a month and day badge taken from
        // the start time, and the highlighted meeting name.
        UserBinder binder = (UserBinder) item.getEntity();
        long startTime = BinderUtil.getMeetStartTime(binder);
        long endTime = BinderUtil.getMeetEndTime(binder);
        // Start and end are formatted the same way: the flags from
        // AndroidUtils.getSystemHourFormat are combined with FORMAT_SHOW_TIME.
        String startDate = DateUtils.formatDateTime(context, startTime,
                AndroidUtils.getSystemHourFormat(context) | DateUtils.FORMAT_SHOW_TIME);
        String endDate = DateUtils.formatDateTime(context, endTime,
                AndroidUtils.getSystemHourFormat(context) | DateUtils.FORMAT_SHOW_TIME);
        if (holder.timeView != null) {
            holder.timeView.setText(ApplicationDelegate.getString(R.string.x_dash_x, startDate,
                    endDate));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        if (holder.monthView != null) {
            // %tb gives the abbreviated month name in the default locale, and %td gives the day of
            // the month as two digits, for example 05.
            holder.monthView.setText(String.format("%tb", calendar));
        }
        if (holder.dateView != null) {
            holder.dateView.setText(String.format("%td", calendar));
        }
        if (holder.titleView != null) {
            highlighter.setHighlight(binder.getName(), keywords).into(holder.titleView);
        }
    }

    private void bindTransactionItem(ResultViewHolder holder, GlobalSearchInteractor.Item item) {
        // Transaction rows put the creator and creation time in contentView, not in timeView as
        // the other row types do.
        BinderTransaction tran = (BinderTransaction) item.getEntity();
        if (holder.binderNameView != null) {
            holder.binderNameView.setText(BinderUtil.getDisplayTitle(item.getInnerBoard()));
        }
        if (holder.titleView != null) {
            highlighter.setHighlight(tran.getTitle(), keywords).into(holder.titleView);
        }
        if (holder.contentView != null) {
            holder.contentView.setText(UserNameUtil.getActorFullName(tran.getCreator())
                    + " \u2022 " + DateFormatUtil.formatTime(tran.getCreatedTime()));
        }
    }

    public void setOnFilterClickListener(View.OnClickListener listener) {
        this.filterClickListener = listener;
    }

    /**
     * Rebinds only the header row (position 0), so the filter styling and count update without
     * touching the result rows.
     */
    public void setFilterActive(boolean active, int count) {
        filterActive = active;
        filterCount = count;
        notifyItemRangeChanged(0, 1);
    }

    private void updateFilterView(FilterViewHolder holder) {
        Drawable[] drawables;
        // When the filter is active, the text, the count and the chevron take the branding colour,
        // and the layout gets the branded active background. Index 2 of getCompoundDrawables is
        // the right-hand drawable. setCompoundDrawables needs explicit bounds, which is why they
        // are set from the 12 dimension.
        if (filterActive) {
            holder.filterText.setTextColor(OrgBranding.getInstance().getBrandingColor());
            holder.filterCountView.setTextColor(OrgBranding.getInstance().getBrandingColor());
            holder.filterCountView.setVisibility(View.VISIBLE);
            holder.filterCountView.setText(filterCount + "");
            drawables = holder.filterText.getCompoundDrawables();
            Drawable img = ApplicationDelegate.getDrawable(R.drawable.search_filter_active_bg);
            img.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            holder.filterLayout.setBackground(img);
            if (drawables != null && drawables[2] != null) {
                Drawable chevronRight = drawables[2];
                int dimen = ApplicationDelegate.getDimen(R.dimen.dimen_12);
                chevronRight.setBounds(0, 0, dimen, dimen);
                chevronRight.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                holder.filterText.setCompoundDrawables(null, null, chevronRight, null);
            }
        } else {
            // When the filter is inactive, the text uses a muted colour, an untinted filter icon
            // appears on the right, the count is hidden and the background is cleared.
            holder.filterText.setTextColor(ApplicationDelegate.getColor(R.color.mxCommon3_60));
            Drawable drawable = ApplicationDelegate.getDrawable(R.drawable.ic_filter);
            drawable.setColorFilter(null);
            int dimen = ApplicationDelegate.getDimen(R.dimen.dimen_12);
            drawable.setBounds(0, 0, dimen, dimen);
            holder.filterText.setCompoundDrawables(null, null, drawable, null);
            holder.filterCountView.setVisibility(View.GONE);
            holder.filterLayout.setBackground(null);
        }
        // The click listener is set again on every bind, so a listener set after the header was
        // first bound takes effect on the next rebind.
        holder.filterText.setOnClickListener(filterClickListener);
        // If resultCount equals items.size(), no results arrived since the last header bind: the
        // count is shown and paging stops. Otherwise the new size is stored and, while it is below
        // 21, another page is requested. Example: setItems with 8 hits resets resultCount to 0, so
        // the header bind stores 8 and calls loadMore. If addItems then brings the list to 23, the
        // next bind stores 23 and shows 20+.
        if (resultCount == items.size()) {
            if (holder.resultCountView != null) {
                // Exactly one result uses the singular string. Any other count, including 0, uses
                // the plural string, shown as 20+ once the count is above 20.
                if (resultCount == 1) {
                    holder.resultCountView.setText(String.format(ApplicationDelegate.getString(R.string.x_Result), resultCount + ""));
                } else {
                    holder.resultCountView.setText(String.format(ApplicationDelegate.getString(R.string.x_Results), resultCount > 20 ? "20+" : resultCount + ""));
                }
                // The return sits inside the null check. Without a resultCountView, an unchanged
                // count still falls through to the paging step below.
                return;
            }
        } else {
            resultCount = items.size();
        }
        // Below 21 the count label is not updated here. It is set on a later header bind that
        // finds items.size() unchanged.
        if (resultCount < 21) { // load more
            if (resultActionListener != null) {
                resultActionListener.loadMore();
            }
        } else { // enough results, update result count TextView
            if (holder.resultCountView != null) {
                if (resultCount == 1) {
                    holder.resultCountView.setText(String.format(ApplicationDelegate.getString(R.string.x_Result), resultCount + ""));
                } else {
                    holder.resultCountView.setText(String.format(ApplicationDelegate.getString(R.string.x_Results), resultCount > 20 ? "20+" : resultCount + ""));
                }
            }
        }
    }

    /**
     * Lays the text out in a StaticLayout at the given width and returns where the first line
     * ends, that is, how many characters land on the first line. Because the layout may break
     * early at a space, this can be fewer than the characters that would fit. Null or empty text
     * returns 0.
     */
    private int getFittingCharCount(String content, TextPaint paint, int width) {
        if (content == null || "".equals(content)) {
            return 0;
        }
        StaticLayout staticLayout = new StaticLayout(content, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        return staticLayout.getLineEnd(0);
    }

    public void setOnResultActionListener(GlobalSearchResultLayout.ResultActionListener listener) {
        this.resultActionListener = listener;
    }

    /**
     * Used by the click callbacks for hits that can no longer be opened. The dialog has only a
     * Dismiss button, which has no action attached.
     */
    final void showNotExistsDialog() {
        new BrandingAlertDialog.Builder(context)
                .setTitle(ApplicationDelegate.getString(R.string.No_longer_exists))
                .setMessage(ApplicationDelegate.getString(R.string.This_content_may_have_been_deleted_or_otherwise_removed))
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }
}
