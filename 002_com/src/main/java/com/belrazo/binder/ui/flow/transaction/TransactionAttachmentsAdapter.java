/*
 * Lists a transaction's attachments in a RecyclerView, one row per entry in data. A row shows
 * content only for a BinderReference: the reference's first file, with a type icon, a name and the
 * size of its original resource. Other entries show a blank row. Tapping a row opens that file or
 * page in the transaction's attachment view, and the download button passes the row's entity to
 * OnActionListener. setData copies entries into the adapter's own list instead of keeping the
 * caller's list.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TransactionAttachmentsAdapter extends RecyclerView.Adapter<TransactionAttachmentsAdapter.AttachmentViewHolder> {
    private static final String TAG = TransactionAttachmentsAdapter.class.getSimpleName();

    /**
     * Used as the source of the object id for navigation; when it is null, taps on rows do
     * nothing.
     */
    private final BinderTransaction transaction;

    /**
     * Never reassigned, so getData returns the live list the adapter renders from; changing that
     * list outside setData also needs a notify call for the rows to update.
     */
    private List<EntityBase> data = new ArrayList<>();

    /**
     * Read at click time, so replacing it later also affects rows that are already bound.
     */
    public OnActionListener mOnActionListener;

    public TransactionAttachmentsAdapter(BinderTransaction transaction, OnActionListener listener) {
        // Stable ids are off, so rows are tracked by position only, and setData redraws all of
        // them through notifyDataSetChanged.
        super.setHasStableIds(false);
        this.transaction = transaction;
        this.mOnActionListener = listener;
    }

    /**
     * Only pages and files are opened; any other type, or a null object or transaction, is
     * ignored.
     */
    private void navigateToAttachment(Context context, BinderObject binderObject, EntityBase mFileOrPage) {
        if (null == binderObject || null == transaction)
            return;
        if ((mFileOrPage instanceof BinderPage) || (mFileOrPage instanceof BinderFile)) {
            Navigator.navigateToAttachmentsPageView(context, binderObject, transaction, mFileOrPage);
        }
    }

    @Override
    public TransactionAttachmentsAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.mx_item_todo_attachments, parent, false);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionAttachmentsAdapter.AttachmentViewHolder holder, int position) {
        holder.onBindViewHolder(position);
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    /**
     * The null check gives a count of 0 instead of failing.
     */
    protected int getDataCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * An out-of-range position returns null instead of throwing; for example, position 3 with 3
     * items gives null.
     */
    public EntityBase getItem(int position) {
        if (position >= 0 && position < data.size()) {
            return data.get(position);
        }
        return null;
    }

    public List<EntityBase> getData() {
        return data;
    }

    /**
     * A null list is ignored and the current rows stay; an empty list clears all rows.
     */
    public void setData(List<EntityBase> entityBases) {
        Log.i(TAG, "setData: data={}", entityBases);
        if (entityBases != null) {
            data.clear();
            data.addAll(entityBases);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the entity last bound to the row, and both onItemClick and the download button read
     * that field rather than the adapter position.
     */
    class AttachmentViewHolder extends BaseViewHolder {
        private final ImageView thumbnailView;
        private final TextView infoView;
        private final TextView dateTimeView;
        private final ImageView downloadView;

        private EntityBase entity;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            infoView = (TextView) itemView.findViewById(R.id.tv_info);
            dateTimeView = (TextView) itemView.findViewById(R.id.tv_date_time);
            downloadView = (ImageView) itemView.findViewById(R.id.iv_download);
        }

        /**
         * Only the first file is shown; a reference with no files leaves the row as
         * bindEntity(null) cleared it.
         */
        private void bindReference(final BinderReference reference) {
            if (reference == null) return;
            List<EntityBase> files = reference.getFiles();
            if (files != null && !files.isEmpty())
                bindEntity(files.get(0));
        }

        /**
         * For a file, the name and update time come from the file and the fallback page is its
         * first page. For a page, its owning file supplies the icon and the size. Null gives the
         * unknown icon and an empty name.
         */
        private void bindEntity(EntityBase entity) {
            BinderPage page = null;
            String name = null;
            long updateTime = 0;
            this.entity = entity;
            BinderFile file = null;
            if (entity != null) {
                boolean isFile = false;
                if (entity instanceof BinderFile) {
                    isFile = true;
                    BinderFile file2 = (BinderFile) entity;
                    page = file2.getFirstPage();
                    name = file2.getName();

                    updateTime = file2.getUpdatedTime();
                } else if (entity instanceof BinderPage) {
                    page = (BinderPage) entity;
                    updateTime = page.getUpdatedTime();
                    name = page.getName();
                }
                // A page without an owning file gets the unknown icon and no size.
                if (isFile) {
                    file = (BinderFile) entity;
                    this.thumbnailView.setImageResource(CoreFileUtil.getFileTypeIcon(file, false));
                } else if (entity instanceof BinderPage) {
                    BinderPage binderPage = (BinderPage) entity;
                    BinderFile binerFile = binderPage.getFile();
                    if (binerFile != null) {
                        this.thumbnailView.setImageResource(CoreFileUtil.getFileTypeIcon(binerFile, false));
                        file = binerFile;
                    } else {
                        this.thumbnailView.setImageResource(R.drawable.file_unknownfile);
                    }
                }
                // When neither the file nor the page gave a name, a default is built from the
                // page, which for a file is its first page.
                if (TextUtils.isEmpty(name)) {
                    name = BinderPageUtil.getDefaultFileName(page);
                }
            } else {
                this.thumbnailView.setImageResource(R.drawable.file_unknownfile);
            }
            if (!TextUtils.isEmpty(name)) {
                this.infoView.setText(name);
            } else {
                this.infoView.setText("");
            }
            // The size is set only when the original resource exists, and it is formatted with the
            // application context; otherwise the text cleared in onBindViewHolder stays empty.
            if (file != null && file instanceof BinderFile) {
                BinderFile binderFile = file;
                BinderResource re = binderFile.getOriginalResource();
                if (re != null)
                    this.dateTimeView.setText(Formatter.formatFileSize(ApplicationDelegate.getContext(), re.getContentLength()));
            }
        }

        @Override
        public void onBindViewHolder(int position) {

            EntityBase entity = TransactionAttachmentsAdapter.this.getItem(position);
            // Every bind first clears the row. Non-reference items skip content binding, but they
            // still get a visible download button.
            bindEntity(null);
            // bindEntity(null) does not touch the size text, so it is cleared here separately.
            dateTimeView.setText("");
            if (entity instanceof BinderReference) {
                bindReference((BinderReference) entity);
            }
            if (null != downloadView) {
                downloadView.setVisibility(View.VISIBLE);
                // A new listener is set on each bind, and it reads the entity at click time, so it
                // sends whatever was bound last: null for rows that are not references.
                downloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnActionListener != null)
                            mOnActionListener.onDownloadAction(AttachmentViewHolder.this.entity);
                    }
                });
            }
        }

        @Override
        public void onItemClick(View v, int position) {
            // Navigation uses a new BinderObject that carries only the transaction's object id,
            // along with the application context rather than the row's context.
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", entity, transaction);
            if (entity == null || transaction == null)
                return;
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(transaction.getObjectId());
            navigateToAttachment(ApplicationDelegate.getContext(), binderObject, entity);
        }
    }

    /**
     * Receives the entity of the row whose download button was tapped.
     */
    public interface OnActionListener {
        void onDownloadAction(EntityBase pageOrFile);
    }
}
