/*
 * Shows the attachments of a to-do or flow as rows with an icon, a name and a modified time, and
 * opens an attachment when its row is tapped. The adapter owns one mutable list. setData replaces
 * it, addAttachments extends it and removeAttachment shrinks it, and each change is followed by a
 * full data-set refresh. Each row holder resolves its item at bind time: a reference is unwrapped
 * to its first file, then that file or page supplies the icon, name and time. The holder remembers
 * the bound entity so that a click can navigate using the adapter's to-do.
 */
package com.belrazo.binder.ui.flow.todo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TodoAttachmentsAdapter extends RecyclerView.Adapter<TodoAttachmentsAdapter.AttachmentViewHolder> {
    private static final String TAG = TodoAttachmentsAdapter.class.getSimpleName();

    /**
     * The to-do or flow whose binder id and type decide where a tapped attachment opens. When it
     * is null, clicks do nothing.
     */
    private final AbsTodo todo;
    /**
     * Owned by the adapter and never replaced, so getData hands out this live list and outside
     * changes show on the next refresh.
     */
    private List<EntityBase> attachments = new ArrayList<>();

    public TodoAttachmentsAdapter(AbsTodo todo) {
        // Ids are not stable because rows are known only by position, and positions shift whenever
        // an item is removed.
        super.setHasStableIds(false);
        this.todo = todo;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_todo_attachments, parent, false);
        return new AttachmentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int pos) {
        holder.onBindViewHolder(pos);
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    protected int getDataCount() {
        return attachments != null ? attachments.size() : 0;
    }

    public EntityBase getItem(int position) {
        // An out-of-range position returns null instead of throwing; bindEntity then shows the
        // unknown-file icon and blank text.
        if (position >= 0 && position < attachments.size()) {
            return attachments.get(position);
        }

        return null;
    }

    public List<EntityBase> getData() {
        return attachments;
    }

    public void setData(List<EntityBase> data) {
        Log.i(TAG, "setData: data={}", data);
        // A null list is ignored and the current rows stay. Otherwise the contents are copied into
        // the owned list, so later changes to the caller's list do not reach the adapter.
        if (data != null) {
            this.attachments.clear();
            this.attachments.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void addAttachments(List<EntityBase> add) {
        // Appends without checking for duplicates. A null or empty batch skips the refresh.
        if (attachments != null && add != null && !add.isEmpty()) {
            attachments.addAll(add);
            notifyDataSetChanged();
        }
    }

    public void removeAttachment(EntityBase entity) {
        Log.i(TAG, "removeAttachment");
        // List.remove matches by equals, so a freshly built reference removes a row only if
        // EntityBase equality treats it as the same item. Only the first match is removed.
        if (attachments.remove(entity)) {
            Log.i(TAG, "removeAttachment: success");
            notifyDataSetChanged();
        }
    }

    class AttachmentViewHolder extends BaseViewHolder {
        private final ImageView thumbnail;
        private final TextView info;
        private final TextView dateTime;

        /**
         * The file or page last bound, read by onItemClick. For a reference row this is the
         * reference's first file, not the reference itself.
         */
        private EntityBase entity;

        public AttachmentViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            info = (TextView) itemView.findViewById(R.id.tv_info);
            dateTime = (TextView) itemView.findViewById(R.id.tv_date_time);
        }

        /**
         * Reads the page, name and time from a file (using its first page) or from a page. The
         * icon comes from the file's type, from a page's owning file, or is the unknown-file
         * drawable.
         */
        private void bindEntity(EntityBase entity) {
            this.entity = entity;

            long time = 0L;
            String entityName = null;
            BinderPage page = null;
            if (entity != null) {
                boolean isFile;
                if (isFile = (entity instanceof BinderFile)) {
                    BinderFile file = (BinderFile) entity;
                    page = file.getFirstPage();
                    entityName = file.getName();
                    time = file.getUpdatedTime();
                } else if (entity instanceof BinderPage) {
                    page = (BinderPage) entity;
                    time = page.getUpdatedTime();
                    entityName = page.getName();
                }

                if (isFile) {
                    thumbnail.setImageResource(CoreFileUtil.getFileTypeIcon((BinderFile) entity, false));
                } else if (entity instanceof BinderPage) {
                    page = (BinderPage) entity;
                    BinderFile file = page.getFile();
                    if (file != null) {
                        thumbnail.setImageResource(CoreFileUtil.getFileTypeIcon(file, false));
                    } else {
                        thumbnail.setImageResource(R.drawable.file_unknownfile);
                    }
                }

                // Falls back to a name derived from the page when the entity has none; for
                // example, a file with an empty name uses its first page's name.
                if (TextUtils.isEmpty(entityName)) {
                    entityName = BinderPageUtil.getPageName(page);
                }
            } else {
                thumbnail.setImageResource(R.drawable.file_unknownfile);
            }

            if (!TextUtils.isEmpty(entityName)) {
                info.setText(entityName);
            } else {
                info.setText("");
            }

            // A zero or negative time, as with a null entity, leaves the date line blank.
            // Otherwise the line shows the Modified string filled with the formatted time.
            if (time > 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(ApplicationDelegate.getString(R.string.Modified,
                        DateFormatUtil.formatTime(time)));
                dateTime.setText(sb.toString());
            } else {
                dateTime.setText("");
            }
        }

        /**
         * Only pages and files open. The overload is chosen by whether the adapter's to-do is a
         * flow or a plain to-do; any other type does nothing.
         */
        private void navigateToEntity(Context context, BinderObject binder, EntityBase file) {
            if (binder != null && todo != null) {
                if (file instanceof BinderPage || file instanceof BinderFile) {
                    // Going through Object lets this check compile regardless of how the declared
                    // types relate.
                    if ((Object) todo instanceof BinderFlow) {
                        Navigator.navigateToAttachmentsPageView(context, binder,
                                (BinderFlow) (Object) todo, file);
                    } else if (todo instanceof BinderTodo) {
                        Navigator.navigateToAttachmentsPageView(context, binder,
                                (BinderTodo) todo, file);
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(int pos) {
            EntityBase entity = getItem(pos);
            // References are unwrapped to their first file before binding. Other entities,
            // including null, bind directly.
            if (entity instanceof BinderReference) {
                bindReference((BinderReference) entity);
            } else if (entity instanceof FlowReference) {
                bindFlowReference((FlowReference) entity);
            }  else {
                bindEntity(entity);
            }
        }

        @Override
        public void onItemClick(View view, int pos) {
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", entity, todo);
            if (entity != null && todo != null) {
                // A bare binder object carrying only the to-do's binder id is passed to
                // navigation.
                BinderObject binder = new BinderObject();
                binder.setObjectId(todo.getBinderId());
                navigateToEntity(ApplicationDelegate.getContext(), binder, entity);
            }
        }

        void bindReference(BinderReference entity) {
            if (null == entity) return;
            List<?> list = entity.getFiles();
            // Only the first file of a reference is shown, and a reference with no files binds
            // nothing.
            if (null != list && !list.isEmpty()) {
                bindEntity((EntityBase) list.get(0));
            }
        }

        void bindFlowReference(FlowReference entity) {
            if (null == entity) return;
            List<?> list = entity.getFiles();
            if (null != list && !list.isEmpty()) {
                bindEntity((EntityBase) list.get(0));
            }
        }
    }
}
