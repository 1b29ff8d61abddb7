/*
 * Binds the header card of a position comment: a preview of the page with the comment's point
 * marked, and, for a saved comment, the commenter's avatar, name, time and rich text.
 * setBaseObject takes the page either from the bundle stored by init (pageId, binderId, x, y) or
 * from the base object, so init must come first. Binding posts the preview work to the preview
 * view. When the page has no local thumbnail, the thumbnail is downloaded before drawing, and an
 * empty path draws a whiteboard placeholder instead. Long clicks on the comment text are forwarded
 * to the item view.
 */
package com.belrazo.binder.ui.flow.position;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.common.framework.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * ViewHolder for a position comment
 */
public class PositionFlowViewHolder extends BaseFlowDetailsViewHolder<BinderPositionComment> {

    private PositionCommentPreview positionPreview;
    private RelativeLayout textCommentLayout;
    private MXAvatarImageView avatarView;
    private NameAndTimeTextView nameAndTimeView;
    private FlexibleRichTextView commentView;
    /**
     * Set in setBaseObject; while it is null, showPositionPreview draws nothing.
     */
    private BinderPage page;

    public PositionFlowViewHolder(Context context, View itemView, OnItemClickListener clickListener) {
        this(context, itemView, clickListener, false);
    }

    public PositionFlowViewHolder(Context context, View itemView, OnItemClickListener clickListener, boolean embedded) {
        super(context, itemView, clickListener, embedded);
        positionPreview = (PositionCommentPreview) itemView.findViewById(R.id.page_preview);
        // In embedded mode the preview is not clickable. Otherwise a click opens the page view for
        // the flow's binder, but only once mFlow is set.
        if(!embedded) {
            positionPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFlow != null) {
                        BinderObject binderObject = new BinderObject();
                        binderObject.setObjectId(mFlow.getBinderId());
                        Navigator.navigateToPageView(mContext, binderObject, mBaseObject.getPage());
                    }
                }
            });
        }

        textCommentLayout = (RelativeLayout)itemView.findViewById(R.id.layout_text_comment);
        // The text block stays hidden until onBindViewHolder decides whether there is a saved
        // comment to show.
        textCommentLayout.setVisibility(View.GONE);

        avatarView = (MXAvatarImageView)itemView.findViewById(R.id.iv_avatar);
        nameAndTimeView = (NameAndTimeTextView)itemView.findViewById(R.id.tv_name_and_time);
        commentView = (FlexibleRichTextView)itemView.findViewById(R.id.tv_comment);
        FlexibleRichTextView.OnViewClickListener mOnViewClickListener = new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onMxButtonClick(View view) {

            }

            @Override
            public void onAttClick(Attachment att) {

            }

            @Override
            public void onImgClick(ImageView imgView) {
                String url = (String) imgView.getTag();
                if (!TextUtils.isEmpty(url)) {
                    URL url1 = null;
                    try {
                        url1 = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    UIDevice.openURL(ApplicationDelegate.getContext(), url1);
                }
            }

            @Override
            public void onRootViewClick(View view) {

            }

            @Override
            public boolean onRootViewLongClick(View view) {
                // A long press anywhere on the rich text is passed to the item view, so the row's
                // own long-click handling runs.
                itemView.performLongClick();
                return true;
            }

            @Override
            public void onQuoteButtonClick(View view, boolean collapsed) {

            }
        };

        commentView.setOnViewClickListener(mOnViewClickListener);
        commentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                itemView.performLongClick();
                return true;
            }
        });
    }

    /**
     * Stored by init and read only in setBaseObject.
     */
    private Bundle initArguments;
    /**
     * Hold the argument coordinates with the fraction dropped. They are used only while the
     * comment has no id.
     */
    private float defaultX, defaultY;

    private void showPreview(String path) {
        // A new comment with an empty id uses position 0 and the default point. A saved comment
        // uses its own position and coordinates. For example, argument x 120.7 gives defaultX 120,
        // so x becomes 120.
        int pos = 0, x = (int) defaultX, y = (int) defaultY;
        if (!TextUtils.isEmpty(mBaseObject.getId())) {
            pos = mBaseObject.getPagePosition();
            x = mBaseObject.getX();
            y = mBaseObject.getY();
        }

        // An empty path falls back to a whiteboard placeholder bitmap, drawn with the page's size
        // and rotation.
        if (TextUtils.isEmpty(path)) {
            Drawable layer = BinderPageUtil.createWhiteboardHolder(page);
            positionPreview.showPositionComment(AndroidUtils.toBitmap(layer),
                    pos, (int) page.getWidth(), (int) page.getHeight(), x, y, page.getRotation());
        } else {
            positionPreview.showPositionComment(path,
                    pos, (int) page.getWidth(), (int) page.getHeight(), x, y, page.getRotation());
        }
    }


    private void showPositionPreview() {
        if (page != null) {
            String path = page.getThumbnailPath();
            // The thumbnail is not on hand, so it is downloaded and drawn on completion. Progress
            // and errors are ignored, so a failed download leaves the preview undrawn.
            if (TextUtils.isEmpty(path)) {
                page.downloadThumbnailPath(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onProgressUpdate(String id, long done, long total) {

                    }

                    @Override
                    public void onError(String id, int errCode, String errMsg) {

                    }

                    @Override
                    public void onComplete(String id, String filePath) {
                        showPreview(filePath);
                    }
                });
            } else {
                showPreview(path);


            }

        }

    }

    /**
     * Defaults to true; the position details fragment turns it off for its adapter.
     */
    private boolean showBg = true;

    public void setShowBg(boolean showBg) {
        this.showBg = showBg;
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);

        // The background is reapplied on every bind, so a change to showBg takes effect at the
        // next bind.
        if(showBg) {
            textCommentLayout.setBackgroundResource(R.drawable.flow_list_item_bg);
        } else {
            textCommentLayout.setBackgroundDrawable(null);
        }

        // Posted to the preview view's queue, so the preview is drawn after this bind returns
        // rather than during it.
        positionPreview.post(new Runnable() {
            @Override
            public void run() {
                showPositionPreview();
            }
        });

        // && binds tighter than ||, so the text is hidden when the holder is embedded and the flow
        // has comments, when there is no base object, or when its object id is empty. For example,
        // embedded with 3 comments hides it, while a saved comment that is not embedded shows it.
        if (mIsEmbedded && mFlow.getTotalCommentCount() != 0 || mBaseObject == null || TextUtils.isEmpty(mBaseObject.getObjectId())) {
            textCommentLayout.setVisibility(View.GONE);
        } else {
            textCommentLayout.setVisibility(View.VISIBLE);

            BinderMember member = mBaseObject.getCommenter();
            if (nameAndTimeView != null) {
                nameAndTimeView.setValues(UserNameUtil.getActorFullName(member), DateFormatUtil.formatTime(mBaseObject.getCreatedTime()));
            }

            String avatar = null;
            if(member != null) {
                avatar = UserAvatarUtil.getCachedAvatar(member);
            }
            if (avatarView != null) {
                avatarView.setAvatarPicture(avatar, UserNameUtil.getInitials(member));
            }

            if (commentView != null && mBaseObject != null) {
                String text = BinderCommentUtil.getComment(mBaseObject);
                // Edited comments get the edit marker string appended before the text is set.
                if(mBaseObject.isModified()) {
                    text = text + "~!@#_EDIT_TAG_~!@#";
                }
                commentView.setText(text);
            }
        }
    }

    @Override
    public void setBaseObject(BinderPositionComment baseObject) {
        super.setBaseObject(baseObject);
        // All four keys must be present to build the page from the arguments; otherwise the page
        // comes from the base object.
        if (initArguments != null &&
                initArguments.containsKey("pageId") &&
                initArguments.containsKey("binderId") &&
                initArguments.containsKey("x") &&
                initArguments.containsKey("y")
                ) {
            String binderId = initArguments.getString("binderId");
            String pageId = initArguments.getString("pageId");

            page = new BinderPage();
            page.setObjectId(binderId);
            page.setId(pageId);
            // The float is cut to an int before it is stored, so 45.9 becomes 45.0.
            defaultX = (int) initArguments.getFloat("x");
            defaultY = (int) initArguments.getFloat("y");

        } else {
            // This branch dereferences mBaseObject, so the base object must not be null here.
            page = mBaseObject.getPage();
        }

    }

    public void init(Bundle bundle) {
        // Must be called before setBaseObject, as the fragment's createHeaderViewHolder does.
        initArguments = bundle;
    }


}
