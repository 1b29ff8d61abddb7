/*
 * Binds one file entry of a flow details list: the file-type icon, title, type label, creator and
 * creation time. Taps on the thumbnail, the play button or the item go to an
 * OnFileFlowItemListener. The holder also manages a to-do switch whose title colour follows its
 * checked state. showBaseObject, write permission and a feature flag together decide whether the
 * file block and the to-do option appear.
 */
package com.belrazo.binder.ui.flow.file;

import android.content.Context;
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
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.util.TextUtils;

public class FileFlowViewHolder extends BaseFlowDetailsViewHolder<BinderFile> implements View
        .OnClickListener {
    private ViewGroup fileInfoLayout;
    private ImageView thumbnailView;
    private TextView titleView;
    private TextView fileInfoView;
    private ImageView playButton;
    private RelativeLayout picContainer;

    /**
     * Gates both the file info block in onBindViewHolder and the to-do option in
     * setTodoOptionVisibility. It starts true.
     */
    private boolean showBaseObject = true;

    /**
     * Callbacks for thumbnail or item taps, which carry the flow and the shown file, and for to-do
     * switch changes.
     */
    public interface OnFileFlowItemListener {
        void onThumbnailClick(View view, BinderFlow flow, BinderFile file);

        void onSwitchCheckedChange(CompoundButton compoundButton, boolean b);
    }

    private OnFileFlowItemListener itemListener;
    private RelativeLayout todoOptionLayout;
    private BrandingSwitch todoSwitch;
    private TextView todoTitleView;
    private View lineLayout;

    public FileFlowViewHolder(Context context, View view, BaseFlowDetailsViewHolder.OnItemClickListener onItemClickListener,
                              View.OnClickListener onClickListener) {

        this(context, view, onItemClickListener, onClickListener, false);
    }

    /**
     * isOmlyAdd is passed to the superclass twice, as given and negated. The thumbnail starts
     * hidden until bindThumbnail shows it. The to-do option visibility is computed here with the
     * initial showBaseObject. A later setShownBaseObject call does not recompute it until
     * updateViewsAfterRoleChange runs.
     */
    public FileFlowViewHolder(Context context, View view, BaseFlowDetailsViewHolder.OnItemClickListener onItemClickListener,
                              View.OnClickListener onClickListener, boolean isOmlyAdd) {

        super(context, view, onItemClickListener, isOmlyAdd, !isOmlyAdd);
        fileInfoLayout = (ViewGroup) view.findViewById(R.id.layout_file_info);
        thumbnailView = (ImageView) view.findViewById(R.id.iv_pic_src);
        thumbnailView.setOnClickListener(this);
        thumbnailView.setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        playButton = (ImageView) view.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        picContainer = (RelativeLayout) view.findViewById(R.id.l_pic_container);
        fileInfoView = (TextView) view.findViewById(R.id.tv_file_info);
        todoSwitch = (BrandingSwitch) view.findViewById(R.id.btn_todo_switch);
        todoOptionLayout = (RelativeLayout) view.findViewById(R.id.layout_todo_option);
        setTodoOptionVisibility();
        todoTitleView = (TextView) view.findViewById(R.id.switch_todo_title);
        if (todoSwitch != null) {
            // Sets the title colour from the switch's initial state, because the change listener
            // only fires on later changes.
            if (todoTitleView != null) {
                todoTitleView.setTextColor(todoSwitch.isChecked()
                        ? ApplicationDelegate.getColor(R.color.flow_todo_title_enable)
                        : ApplicationDelegate.getColor(R.color.flow_todo_title_disable));
            }
            // Clears mNeedAlert only when the user touches the switch. Returning false lets the
            // touch still toggle the switch, while programmatic setChecked calls leave the flag as
            // it was.
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mNeedAlert = false;
                    return false;
                }
            });
            // Fires for both user toggles and setSwitchCheck calls. It forwards the change to the
            // item listener and recolours the title to the enabled or disabled colour.
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (itemListener != null) {
                        itemListener.onSwitchCheckedChange(buttonView, isChecked);
                    }
                    if (todoTitleView != null) {
                        todoTitleView.setTextColor(isChecked
                                ? ApplicationDelegate.getColor(R.color.flow_todo_title_enable)
                                : ApplicationDelegate.getColor(R.color.flow_todo_title_disable));
                    }
                }
            });
        }
        lineLayout = view.findViewById(R.id.line_layout);
    }

    /**
     * Shows the thumbnail with the file-type icon and hides the play button. It also resets the
     * image view's Glide tag and clears the container background, so nothing from an earlier
     * binding stays visible. It returns early without a base object.
     */
    private void bindThumbnail(boolean isDoc) {
        if (mBaseObject == null) {
            return;
        }
        mBaseObject.getFirstPage();

        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }

        if (mBaseObject != null) {
            thumbnailView.setImageResource(CoreFileUtil.getFileTypeIcon(mBaseObject, false));
        } else {
            thumbnailView.setImageResource(R.drawable.file_type_default);
        }
        thumbnailView.setTag(R.id.glide_image_view_tag, "");

        if (picContainer != null) {
            picContainer.setBackgroundDrawable(null);
        }
    }

    public void setShownBaseObject(boolean shown) {
        showBaseObject = shown;
    }

    @Override
    public void onBindViewHolder(int position) {

        // In editor mode, position 0 is skipped entirely, including the superclass binding.
        if (mIsEditorMode && position == 0) {
            return;
        }

        super.onBindViewHolder(position);
        if (showBaseObject) {
            if (fileInfoLayout != null) fileInfoLayout.setVisibility(View.VISIBLE);

            bindThumbnail(false);

            String title;
            UserObject creator = null;
            long createdTime;
            BinderFile file = mBaseObject;

            // The creator is taken from the first page when there is one. Otherwise it comes from
            // the original resource, and it can stay null when neither has one.
            title = BinderPageUtil.getPageName(file);
            createdTime = file.getCreatedTime();
            BinderPage page = file.getFirstPage();
            if (page != null) {
                creator = page.getCreator();
            }
            if (creator == null) {
                BinderResource resource = file.getOriginalResource();
                if(resource != null){
                    creator = resource.getCreator();
                }
            }

            titleView.setText(title);
            // A type such as "pdf" is shown uppercased as "PDF" inside the x_file string. An empty
            // or null type shows the Unknown string instead, and the label is visible in both
            // cases.
            String fileType = BinderFileUtil.getFileType(mBaseObject);
            if(!TextUtils.isEmpty(fileType)) {
                fileInfoView.setVisibility(View.VISIBLE);
                fileInfoView.setText(mContext.getString(R.string.x_file, fileType.toUpperCase()));
            } else {
                fileInfoView.setVisibility(View.VISIBLE);
                fileInfoView.setText(mContext.getString(R.string.Unknown));
            }
            setCreatorAndTime(creator, createdTime);
        } else {
            if (fileInfoLayout != null) fileInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An item tap is reported like a thumbnail tap, passing the current flow and file.
     */
    @Override
    public void onItemClick(View view, int pos) {

        if (itemListener != null) {
            itemListener.onThumbnailClick(view, mFlow, mBaseObject);
        }
    }

    @Override
    public void onClick(View v) {

        // For the play button, the page and target image view are read from view tags. Only a GIF
        // page is swapped to its original resource, after which the button hides itself. Ids not
        // handled here fall through to the superclass.
        int vId = v.getId();
        if (vId == R.id.iv_play_btn) {
            BinderPage page = (BinderPage) v.getTag(R.id.tag_key_1);
            ImageView iv = (ImageView) v.getTag(R.id.tag_key_2);
            if (page != null && page.isGif()) {
                BinderPageUtil.showOriginalResource(page, iv);
                v.setVisibility(View.GONE);
            }
        } else if (vId == R.id.iv_pic_src) {
            if (itemListener != null) {
                itemListener.onThumbnailClick(v, mFlow, mBaseObject);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean canEdit() {
        // Editing needs write permission and a flow that exists and is not completed.
        return mCanWrite && (mFlow != null && !mFlow.isCompleted());
    }

    public void setOnFileFlowItemListener(OnFileFlowItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * Hides the to-do option and shows the separator line in its place.
     */
    protected void hideTodoOption() {
        if (todoOptionLayout != null) {
            todoOptionLayout.setVisibility(View.GONE);
        }
        if (lineLayout != null) {
            lineLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void setSwitchCheck(boolean checked) {
        if (todoSwitch != null) {
            todoSwitch.setChecked(checked);
        }
    }

    @Override
    public void updateViewsAfterRoleChange(boolean updateNumber) {
        super.updateViewsAfterRoleChange(updateNumber);
        setTodoOptionVisibility();
    }

    /**
     * The option is visible only when the file block is shown, the user can write, and the
     * enable_todo_option flag is on. Any one of them false hides it.
     */
    public void setTodoOptionVisibility() {
        if (todoOptionLayout != null) {
            todoOptionLayout.setVisibility(showBaseObject && mCanWrite &&
                    Flaggr.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }
}
