/*
 * Lists a task's attachments as file rows, followed by one trailing "add file" row. Each
 * BoardSummary is resolved through the callback's page manager to a page: the first id under
 * "pages", or else the first child page of the first id under "pagegroups". hasDisplayablePage
 * uses this lookup to filter what gets added, bindViewHolder uses it to fill the name and
 * thumbnail, and the item click listener uses it to report the tapped page. Each row keeps a
 * holder in its view tag, and the holder's position field is how the shared click listener finds
 * the row's item.
 */
package com.belrazo.binder.task;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardSummary;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskAttachmentAdapter extends BaseAdapter {
    /**
     * Supplies the page manager and the read-only state, and receives clicks; hasDisplayablePage
     * and the file-row binding call it without a null check, so it has to be set before items are
     * added or bound.
     */
    private AttachmentCallback callback = null;
    /**
     * Holds only summaries that passed hasDisplayablePage when they were added; list order is
     * display order.
     */
    private List<BoardSummary> attachments = new ArrayList<>();

    public interface AttachmentCallback {
        BoardBase getPageManager();

        void onAddClick(View view);

        void onPageClick(PageItem page);

        boolean isReadOnly();
    }

    public TaskAttachmentAdapter(AttachmentCallback callback) {
        super();
        this.callback = callback;
        notifyDataSetChanged();
    }

    /**
     * Holder kept in a file row's tag; bindViewHolder rewrites position on every bind so the
     * shared click listener resolves the item the row shows now.
     */
    private static class ItemViewHolder {
        public ImageView thumbnail;
        public TextView name;
        public int position;
    }

    private static class FileViewHolder extends ItemViewHolder {

        public FileViewHolder(View contentView, View.OnClickListener itemClickListener,
                              View.OnLongClickListener longClickListener) {
            thumbnail = (ImageView) contentView.findViewById(R.id.iv_file_thumbnail);
            name = (TextView) contentView.findViewById(R.id.tv_file_name);
            contentView.setOnClickListener(itemClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Holder for the single trailing add row, whose click goes to onAddClick.
     */
    private static class HeaderViewHolder {

        public TextView label;
        public ImageView thumbnail;

        public HeaderViewHolder(View contentView, View.OnClickListener listener) {
            label = (TextView) contentView.findViewById(R.id.add_file_text_view);
            contentView.setOnClickListener(listener);
            thumbnail = (ImageView) contentView.findViewById(R.id.iv_file_thumbnail);
        }
    }

    public void addAttachment(BoardSummary attachment) {
        // A summary that resolves to no page is dropped without a refresh.
        if (!hasDisplayablePage(attachment)) {
            return;
        }

        attachments.add(attachment);
        notifyDataSetChanged();
    }

    public void removeAttachment(BoardSummary attachment) {
        // Removal relies on BoardSummary's equals; an item that is not in the list changes nothing
        // beyond the refresh.
        attachments.remove(attachment);
        notifyDataSetChanged();
    }

    public void addAttachments(List<BoardSummary> list) {
        // A null list is ignored; each entry is filtered as in addAttachment, and the whole batch
        // gets one refresh.
        if (null == list) {
            return;
        }

        for (BoardSummary attachment: list) {
            if (hasDisplayablePage(attachment)) {
                attachments.add(attachment);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra slot is the add row, so an empty adapter still shows 1 row; 3 attachments give
        // 4 rows, with the add row at position 3.
        return 1 + attachments.size();
    }

    @Override
    public Object getItem(int position) {

        if (null == attachments) {
            return null;
        }

        // The add row's position equals attachments.size(), so it yields null.
        if (position < attachments.size()) {
            return attachments.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        if (null == convertView) {
            // Rows are built with the application context; getViewTypeCount returns 2, so a
            // recycled convertView comes from the same type and carries the matching holder.
            convertView = createView(ApplicationDelegate.getContext(), position, viewGroup);
        }
        bindViewHolder(convertView, ApplicationDelegate.getContext(), position);

        return convertView;
    }


    private void bindViewHolder(View convertView, Context context, int position) {
        // Type 0 is a file row and type 1 is the trailing add row; see getItemViewType.
        switch (getItemViewType(position)) {
            case 0: {
                FileViewHolder vh = (FileViewHolder) convertView.getTag();
                // recycled rows must point at the item they now show
                vh.position = position;
                BoardSummary item = (BoardSummary) getItem(position);
                BoardBase pm = callback.getPageManager();

                PageItem page = null;
                // The summary maps "pages" and "pagegroups" to id lists; only the first id of each
                // is used, and "pages" takes precedence when it is non-empty.
                Map<String, List> pageIds = item.getPagesSummary();

                if (null != pageIds) {
                    List pageIdList = pageIds.get("pages");
                    List pageGroupIdList = pageIds.get("pagegroups");
                    if (pageIdList != null && !pageIdList.isEmpty()){
                        Object pageId = pageIdList.get(0);
                        page = pm.getPageByKey(pageId);
                        if (page != null) {
                            String name = page.getPageTitle();
                            if (name != null && !name.isEmpty()) {
                                vh.name.setText(page.getPageTitle());
                                vh.name.setEnabled(!callback.isReadOnly());
                            } else {
                                 // Use the page index as the page name
                                String sPage = context
                                        .getString(R.string.Page, pm.getPages().indexOf(page) + 1);
                                // indexOf is zero-based, hence the +1: the page at index 2 is
                                // labelled with 3, and a page that is not in getPages gives -1 and
                                // so 0.
                                vh.name.setText(sPage);
                                vh.name.setEnabled(!callback.isReadOnly());
                            }
                            //set the thumbnail
                            if (page.loadThumbnail() != null) {
                                ImageLoader.loadImage(vh.thumbnail, page.loadThumbnail());
                            } else {
                                // Without a thumbnail the default image is set, so a recycled row
                                // does not keep the previous item's picture.
                                vh.thumbnail.setImageResource(R.drawable.home_default_thumb_image);
                            }
                         } else {
                            // When the page id no longer resolves, the board id is shown as the
                            // name and the thumbnail is not changed.
                            vh.name.setText(String.valueOf(item.getBoardId()));
                            vh.name.setEnabled(!callback.isReadOnly());
                        }
                    } else if (pageGroupIdList != null && !pageGroupIdList.isEmpty()) {
                        // In the page group branch the thumbnail comes from the group's first
                        // child page, while the name comes from the group itself.
                        Object pageGroupId = pageGroupIdList.get(0);
                        PageGroupItem pg = pm.getFileByKey(pageGroupId);
                        List<?> pageList = pm.getChildPages(pg);
                        if (pageList != null && !pageList.isEmpty()) {
                            //always display the first one
                            page = (PageItem) pageList.get(0);
                            //set the thumbnail
                            if (page != null) {
                                if (page.loadThumbnail() != null) {
                                    ImageLoader.loadImage(vh.thumbnail, page.loadThumbnail());
                                } else {
                                    vh.thumbnail.setImageResource(R.drawable.home_default_thumb_image);
                                }
                            } else {
                                vh.name.setText(String.valueOf(item.getBoardId()));
                                vh.name.setEnabled(!callback.isReadOnly());
                            }
                        }

                        // For page groups the name is reset to empty so a recycled row's old text
                        // is not shown; only a non-empty group name replaces it.
                        vh.name.setText("");
                        vh.name.setEnabled(!callback.isReadOnly());

                        // display the page group name
                        if (pg != null) {
                            String name = pg.getPageGroupName();
                            if (!TextUtils.isEmpty(name)) {
                                vh.name.setText(name);
                                vh.name.setEnabled(!callback.isReadOnly());
                            }
                        }
                    }
                }

                break;
            }
            case 1: {
                HeaderViewHolder viewHolder = (HeaderViewHolder) convertView.getTag();
                if (viewHolder.label != null && callback != null) {
                    // In read-only mode the add label is disabled, but addFileClickListener still
                    // forwards clicks to the callback.
                    viewHolder.label.setEnabled(!callback.isReadOnly());
                }
                break;
            }
        }
    }

    /**
     * Inflating with a null parent means the root layout params from the row XML are not applied
     * during inflation.
     */
    private View createView(Context context, int position, ViewGroup parent) {

        View view = null;
        switch (getItemViewType(position)) {
            case 0: {
                view = LayoutInflater.from(context).inflate(R.layout.task_attachment_file, null);
                FileViewHolder viewHolder = new FileViewHolder(view, itemClickListener,
                        itemLongClickListener);

                CalligraphyUtils.applyFontToTextView(context, viewHolder.name, "fonts/ProximaNova-Reg.otf");
                viewHolder.position = position;
                view.setTag(viewHolder);
                break;
            }

            case 1: {
                view = LayoutInflater.from(context)
                                     .inflate(R.layout.task_attachment_file_header, null);

                HeaderViewHolder viewHolder = new HeaderViewHolder(view, addFileClickListener);

                CalligraphyUtils.applyFontToTextView(context, viewHolder.label, "fonts/ProximaNova-Reg.otf");

                view.setTag(viewHolder);
                break;
            }
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size-1 are file rows (type 0), and position size is the add row (type 1).
        if (position < attachments.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    private final View.OnLongClickListener itemLongClickListener
            = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false marks the long press as not handled.
            return false;
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the FileViewHolder set in createView, and bindViewHolder refreshed its
            // position, so it names the row's current item.
            FileViewHolder vh = (FileViewHolder) v.getTag();
            BoardSummary item = (BoardSummary ) getItem(vh.position);

            // getItem returns null for the add row or an out-of-range position, and then the click
            // does nothing.
            if (null != item) {

                BoardBase pm = callback.getPageManager();
                 PageItem page = null;

                Map<String, List> pageIds = item.getPagesSummary();

                if (null != pageIds) {
                    List pageIdList = pageIds.get("pages");
                    List pageGroupIdList = pageIds.get("pagegroups");
                    // The lookup order matches bindViewHolder and hasDisplayablePage, so the
                    // reported page is the one whose thumbnail the row shows.
                    if (pageIdList != null && !pageIdList.isEmpty()) {
                        Object pageId = pageIdList.get(0);
                        page = pm.getPageByKey(pageId);
                     } else if (pageGroupIdList != null && !pageGroupIdList.isEmpty()) {
                        Object pageGroupId = pageGroupIdList.get(0);
                        PageGroupItem pg = pm.getFileByKey(pageGroupId);
                        List<?> pageList = pm.getChildPages(pg);
                        if (pageList != null && !pageList.isEmpty()) {
                            //always display the first one
                            page = (PageItem) pageList.get(0);
                        }
                     }

                    // Nothing is reported when no page resolves.
                    if (null != page && null != callback) {
                        callback.onPageClick(page);
                    }
                }
            }
        }
    };

    private final View.OnClickListener addFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != callback) {
                callback.onAddClick(v);
            }
        }
    };

    //check the attachment refers to an existing page or to a page group with a first page
    public boolean hasDisplayablePage(BoardSummary attachment) {
        // Returns true when the first "pages" id resolves to a page, or, when that list is missing
        // or empty, when the first "pagegroups" id has a non-null first child page; a null summary
        // map, or both lists empty, gives false.
        boolean result = false;
        BoardBase pm = callback.getPageManager();

        PageItem page = null;
        Map<String, List> pageIds = attachment.getPagesSummary();

        if (pageIds != null){
            List pageIdList = pageIds.get("pages");
            List pageGroupIdList = pageIds.get("pagegroups");
            if (pageIdList != null && !pageIdList.isEmpty()) {
                Object pageId = pageIdList.get(0);
                page = pm.getPageByKey(pageId);
                if (page != null) {
                    result = true;
                }
            } else if (pageGroupIdList != null && !pageGroupIdList.isEmpty()) {
                Object pageGroupId = pageGroupIdList.get(0);
                PageGroupItem pg = pm.getFileByKey(pageGroupId);
                List<?> pageList = pm.getChildPages(pg);
                if (pageList != null && !pageList.isEmpty()) {
                    //always display the first one
                    page = (PageItem) pageList.get(0);
                    if (page != null) {
                        result = true;
                    }
                }
             }
        }
        return result;
    }

}
