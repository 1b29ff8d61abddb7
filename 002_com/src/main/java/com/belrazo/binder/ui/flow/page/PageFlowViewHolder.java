/*
 * Binds one page entry of a flow into a list row. On bind it shows a file-type icon as the
 * thumbnail, a title that falls back to a file-type name, creator and time, and a file info label.
 * A to-do switch tints its title by checked state and forwards each change to an optional
 * listener. The to-do option shows only while the page is displayed, the user can write, and a
 * feature flag is on. Taps on the play button, the thumbnail and other views go to separate
 * handlers.
 */
package com.belrazo.binder.ui.flow.page;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class PageFlowViewHolder extends BaseFlowDetailsViewHolder<BinderPage> implements View.OnClickListener {
    private static final String TAG = PageFlowViewHolder.class.getSimpleName();

    private TextView titleView;
    private TextView fileInfoView;
    private ImageView picSrcView;
    private ImageView playButton;
    private RelativeLayout picContainer;
    private ViewGroup fileInfoLayout;

    /*
     * Options for Todo variables.
     */
    private TextView todoTitleView; // switch title
    private BrandingSwitch todoSwitch;
    private RelativeLayout todoOptionLayout;
    private View lineView;

    /**
     * Optional; when it is null, thumbnail clicks and switch changes only update this row's own
     * views.
     */
    private OnPageFlowItemListener itemListener;

    /**
     * Read at bind time and by setTodoOptionVisibility. Changing it through setShownBaseObject has
     * no visible effect until one of those runs again.
     */
    private boolean baseObjectShown = true;

    public interface OnPageFlowItemListener {
        void onThumbnailClick(View view, BinderFlow flow, BinderPage page);

        void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked);
    }

    public PageFlowViewHolder(Context context, View itemView, OnItemClickListener listener, View.OnClickListener menuListener) {
        this(context, itemView, listener, menuListener, false);
    }

    public PageFlowViewHolder(Context context, View itemView, OnItemClickListener listener, View.OnClickListener menuListener, boolean isEditMode) {
        super(context, itemView, listener, isEditMode, !isEditMode);
        fileInfoLayout = (ViewGroup) itemView.findViewById(R.id.layout_file_info);
        picSrcView = (ImageView) itemView.findViewById(R.id.iv_pic_src);
        // The thumbnail stays hidden until showThumbnail makes it visible during binding.
        picSrcView.setVisibility(View.GONE);
        picSrcView.setOnClickListener(this);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        playButton = (ImageView) itemView.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        picContainer = (RelativeLayout) itemView.findViewById(R.id.l_pic_container);
        fileInfoView = (TextView) itemView.findViewById(R.id.tv_file_info);

        /*
         * start - todo option
         */
        todoSwitch = (BrandingSwitch) itemView.findViewById(R.id.btn_todo_switch);
        todoOptionLayout = (RelativeLayout) itemView.findViewById(R.id.layout_todo_option);
        // Runs during construction, while baseObjectShown still holds its default true, using
        // whatever mCanWrite holds after the super constructor.
        setTodoOptionVisibility();
        todoTitleView = (TextView) itemView.findViewById(R.id.switch_todo_title);
        if (todoSwitch != null) {
            if (todoTitleView != null) {
                int colorId;
                // The initial tint is taken from the current checked state, because the change
                // listener below fires only on later changes.
                if (todoSwitch.isChecked()) {
                    colorId = ApplicationDelegate.getColor(R.color.flow_todo_title_enable);
                } else {
                    colorId = ApplicationDelegate.getColor(R.color.flow_todo_title_disable);
                }
                todoTitleView.setTextColor(colorId);
            }
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the switch clears the inherited mNeedAlert before a user toggle
                    // changes the state. Programmatic changes through setSwitchCheck leave the
                    // flag alone. Returning false lets the switch still handle the touch and
                    // toggle.
                    mNeedAlert = false;
                    return false;
                }
            });
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (itemListener != null) {
                        // CompoundButton calls this for programmatic setChecked changes as well as
                        // user taps, so the listener sees both.
                        itemListener.onSwitchCheckedChange(buttonView, isChecked);
                    }
                    if (todoTitleView != null) {
                        int colorId;
                        if (isChecked) {
                            colorId = ApplicationDelegate.getColor(R.color.flow_todo_title_enable);
                        } else {
                            colorId = ApplicationDelegate.getColor(R.color.flow_todo_title_disable);
                        }
                        todoTitleView.setTextColor(colorId);
                    }
                }
            });
        }
        lineView = itemView.findViewById(R.id.line_layout);
        /*
         * end
         */
    }

    /**
     * Always shows a local file-type icon and hides the play button; no remote image is loaded in
     * this method.
     */
    private void showThumbnail(boolean needLoadRemoteRes) {
        BinderPage page = mBaseObject;
        picSrcView.setVisibility(View.VISIBLE);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }

        BinderFile binderFile = page.getFile();
        if (binderFile != null) {
            // The icon comes from the file's type; a page without a file gets the default file
            // icon.
            int resId = CoreFileUtil.getFileTypeIcon(binderFile, false);
            picSrcView.setImageResource(resId);
        } else {
            picSrcView.setImageResource(R.drawable.file_type_default);
        }

        picSrcView.setTag(R.id.glide_image_view_tag, "");
        if (picContainer != null) {
            picContainer.setBackgroundDrawable(null);
        }
    }

    public void setShownBaseObject(boolean shown) {
        this.baseObjectShown = shown;
    }

    public void setOnPageFlowItemListener(OnPageFlowItemListener listener) {
        this.itemListener = listener;
    }

    @Override
    public void onBindViewHolder(int position) {
        // In editor mode, row 0 is skipped entirely, including the base class binding.
        if (mIsEditorMode && position == 0) {
            return;
        }

        super.onBindViewHolder(position);

        if (baseObjectShown) {
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.VISIBLE);
            }
            showThumbnail(true);
            BinderPage page = mBaseObject;
            if (page != null) {
                String defName = null;
                BinderFile binderFile = page.getFile();
                if (binderFile != null) {
                    // For example, if getFileType returned "pdf", an unnamed page would get the
                    // title "pdf" and the info label would format "PDF".
                    defName = BinderFileUtil.getFileType(binderFile);
                } else {
                    defName = BinderPageUtil.getDefaultFileName(page);
                }

                String title = BinderPageUtil.getPageName(page);
                if (TextUtils.isEmpty(title)) {
                    title = defName;
                }
                titleView.setText(title);

                long createdTime = page.getCreatedTime();
                setCreatorAndTime(page.getCreator(), createdTime);
                // Both a null and an empty default name show the Unknown string.
                if (!TextUtils.isEmpty(defName)) {
                    fileInfoView.setText(mContext.getString(R.string.x_file, defName.toUpperCase()));
                } else {
                    fileInfoView.setText(mContext.getString(R.string.Unknown));
                }
            } else {
                Log.w(TAG, "onBindViewHolder: no base object!");
            }
        } else {
            if (fileInfoLayout != null) {
                // Only the info layout is hidden here; the title and thumbnail keep whatever a
                // previous bind set.
                fileInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (itemListener != null) {
            itemListener.onThumbnailClick(view, mFlow, mBaseObject);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_play_btn) {
            // The page and target image come from view tags set outside this class; without a page
            // tag, nothing happens.
            BinderPage page = (BinderPage) v.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) v.getTag(R.id.tag_key_2);
            if (page != null) {
                // Only GIF pages react: the original resource is shown and the play button hides
                // itself.
                if (page.isGif()) {
                    BinderPageUtil.showOriginalResource(page, imageView);
                    v.setVisibility(View.GONE);
                }
            }
        } else if (id == R.id.iv_pic_src) {
            if (itemListener != null) {
                itemListener.onThumbnailClick(v, mFlow, mBaseObject);
            }
        } else {
            // Ids not handled here fall through to the base class.
            super.onClick(v);
        }
    }

    @Override
    protected boolean canEdit() {
        // Editing needs write permission and a flow that exists and is not completed.
        return mCanWrite && mFlow != null && !mFlow.isCompleted();
    }

    /**
     * Hides the to-do block but shows the separator line in its place.
     */
    protected void hideTodoOption() {
        if (todoOptionLayout != null) {
            todoOptionLayout.setVisibility(View.GONE);
        }
        if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
        }
    }

    protected void setSwitchCheck(boolean check) {
        if (todoSwitch != null) {
            todoSwitch.setChecked(check);
        }
    }

    @Override
    public void updateViewsAfterRoleChange(boolean canWrite) {
        super.updateViewsAfterRoleChange(canWrite);
        // Visibility is re-evaluated after the base class handles the role change.
        setTodoOptionVisibility();
    }

    public void setTodoOptionVisibility() {
        if (todoOptionLayout != null) {
            // The option is visible only when the page is shown, mCanWrite is true and the
            // enable_todo_option flag is set; if any is false, it is gone.
            todoOptionLayout.setVisibility(
                    baseObjectShown && mCanWrite
                    && Flaggr.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE
            );
        }
    }
}
