/*
 * Binds a flow, and optionally a to-do, into one detail item view. The to-do parts cover the
 * completed checkbox, title, description, priority, due date, assignee, reminder, checklist and
 * attachment count. The constructor looks up all child views once. onBindViewHolder then fills
 * them from mFlow or mBaseObject, and setClickListener wires or unwires handlers according to
 * mCanWrite and mIsEmbedded. User actions are not applied here: clicks and focus changes are
 * forwarded to the OnItemClickListener. The only exceptions are the description's switch between
 * its read and edit views, and the empty-title alert.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.ExtUtils;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.common.framework.R;

/**
 * Generic over the bound entity. When mBaseObject is a BinderTodo, its note and binder id take
 * precedence over mFlow's.
 */
public class BaseFlowDetailsViewHolder<T extends EntityBase> extends BaseViewHolder implements View.OnClickListener {
    protected final Context mContext;
    protected final boolean mIsEmbedded;
    /**
     * Fixed at construction. bindTodoFields fills the to-do views only when this is true and the
     * feature flag is on.
     */
    protected final boolean mIsFlowTodoEnable;

    public Activity mActivity;
    /**
     * Starts true. The views pick up a change only when setClickListener or a setter runs again,
     * as updateViewsAfterRoleChange does.
     */
    protected boolean mCanWrite = true;
    protected BinderFlow mFlow;
    protected T mBaseObject;

    // for flow common views
    protected NameAndTimeTextView mNameAndTimeTextView;

    // for flow todo views
    protected LinearLayout mFlowTodoDetailLayout;
    protected CheckBox mChkTaskCompleted;
    protected LinearLayout mTodoOwnerLayout;
    protected TextView mTodoActorNameTv;
    protected TextView mTodoTimestampTv;
    protected RelativeLayout mDesLayout;
    protected BrandingStateImageView mDesIv;
    protected ExpandableTextView mDesTv;
    protected EditText mDesEd;
    /**
     * Public so other code can reach the title editor. Its focus listener turns focus loss into
     * make-to-do or rename callbacks.
     */
    public AutoMentionedTextView mTaskNameEd;

    protected View mPriorityLayout;
    protected BrandingStateImageView mPriorityIv;
    protected TextView mPriorityTv;

    protected View mDueDateLayout;
    protected BrandingStateImageView mDueDateIv;
    protected TextView mDueDateTv;

    protected View mAssigneeLayout;
    protected BrandingStateImageView mAssigneeIv;
    protected MXAvatarImageView mAssigneeAvatar;
    protected TextView mAssignedToTv;

    protected View mRemindLayout;
    protected BrandingStateImageView mRemindIv;
    protected TextView mRemindMeTv;

    protected ViewGroup mChecklistLayout;
    protected BrandingStateImageView mChecklistIconIv;
    protected TextView mChecklistNameTv;
    protected TextView mChecklistCountTv;

    protected ViewGroup mAttachmentLayout;
    protected TextView mAttachmentCountTv;

    protected ViewGroup mBinderNameLayout;
    protected TextView mBinderNameTv;
    protected ImageView mExtIndicator;

    protected OnItemClickListener mActionListener;
    /**
     * Holds the title focus listener so setClickListener can restore it after removing it for
     * read-only access.
     */
    private View.OnFocusChangeListener mTaskNameFocusListener;

    /**
     * Set by the description's expand or shrink callback. onClick uses it to swallow the next
     * description click, so that toggling read-more does not open the editor.
     */
    protected boolean mIsReadMoreBtnClicked = false;
    /**
     * Read in onBindViewHolder to choose between showing and hiding the binder-name row.
     */
    protected boolean mIsShownBinderName = false;
    public boolean mNeedAlert = true;
    /**
     * True while the description or title editor holds focus. The focus listeners update it.
     */
    protected boolean mIsEditorMode = false;

    /**
     * Receives every user action on the item. The holder only reports what was entered or tapped,
     * and the implementation applies the change.
     */
    public interface OnItemClickListener {
        void onUpdateTodoName(String name);

        void onMakeTodo(String name);

        void onCloseTodo();

        void onDeleteAttachment(EntityBase attachment);

        void onAttachmentItemClick();

        void onSetDueDate();

        void onUpdateTodoDes(String des);

        void onSetPriority();

        void onSetAssignee();

        void onSetReminderDate();

        void onChecklistClick();

        void onCompleteTodo(boolean completed);

        void onBinderClick(View view);
    }

    public BaseFlowDetailsViewHolder(Context context, View itemView, OnItemClickListener listener) {
        this(context, itemView, listener, false);
    }

    public BaseFlowDetailsViewHolder(Context context, View itemView, OnItemClickListener listener, boolean isEmbedded) {
        this(context, itemView, listener, isEmbedded, false);
    }

    /**
     * All child views are looked up here, before any bind. A view missing from the layout stays
     * null, and most later calls check for that.
     */
    public BaseFlowDetailsViewHolder(Context context, View itemView, OnItemClickListener listener, boolean isEmbedded, boolean isFlowTodoEnable) {
        super(itemView, !isEmbedded);
        this.mContext = context;
        this.mIsEmbedded = isEmbedded;
        this.mIsFlowTodoEnable = isFlowTodoEnable;
        this.mActionListener = listener;

        mNameAndTimeTextView = (NameAndTimeTextView) itemView.findViewById(R.id.tv_name_and_time);
        mBinderNameLayout = (ViewGroup) itemView.findViewById(R.id.layout_binder_name);
        mBinderNameTv = (TextView) itemView.findViewById(R.id.tv_binder_name);
        if (mBinderNameTv != null) {
            mBinderNameTv.setOnClickListener(this);
        }
        mExtIndicator = (ImageView) itemView.findViewById(R.id.external_indicator);
        // Also runs initTodoViews, which subclasses may override, before the to-do container is
        // hidden.
        initFlowTodoLayout(itemView);
    }

    protected boolean isEmbedded() {
        return mIsEmbedded;
    }

    public void setFlow(BinderFlow flow) {
        this.mFlow = flow;
    }

    public void setBaseObject(T baseObject) {
        this.mBaseObject = baseObject;
    }

    public T getBaseObject() {
        return mBaseObject;
    }

    @Override
    public void onBindViewHolder(int adapterPosition) {
        if (Branding.getInstance().hasTodo())
            bindTodoFields();

        if (mIsShownBinderName) {
            if (mBinderNameLayout != null) {
                mBinderNameLayout.setVisibility(View.VISIBLE);
            }
            if (mBinderNameTv != null) {
                // Builds a BinderObject carrying only an id, taken from the to-do's binder or else
                // from the flow. It is used just for the title lookup and the external indicator.
                // If neither source is set, the object has no id.
                BinderObject object = new BinderObject();
                if (mBaseObject != null && mBaseObject instanceof BinderTodo) {
                    object.setObjectId(((BinderTodo) mBaseObject).getBinderId());
                } else if (mFlow != null) {
                    object.setObjectId(mFlow.getBinderId());
                }
                mBinderNameTv.setText(BinderUtil.getDisplayTitle(object));
                if (mExtIndicator != null) {
                    mExtIndicator.setVisibility(ExtUtils.canShowExtIndicator(object) ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            if (mBinderNameLayout != null) {
                mBinderNameLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setShownBinderName(boolean shownBinderName) {
        this.mIsShownBinderName = shownBinderName;
    }

    protected boolean canEdit() {
        return mCanWrite;
    }

    @Override
    public void onItemClick(View itemView, int position) {

    }

    /**
     * Formats the creator's full name and the time for the shared name-and-time view. Nothing
     * happens if the layout has no such view.
     */
    protected void setCreatorAndTime(UserObject creator, long time) {
        String creatorName = UserNameUtil.getActorFullName(creator);
        if (mNameAndTimeTextView != null)
            mNameAndTimeTextView.setValues(creatorName, DateFormatUtil.formatTime(time));
    }

    /**
     * Returns 0 when no flow is set, which callers here treat the same as no due date.
     */
    protected long getDueDate() {
        if (mFlow != null)
            return mFlow.getDueDate();
        else
            return 0;
    }

    /**
     * A positive count shows the row with the number, so 3 gives a visible "3". Zero or a negative
     * count hides the row but still writes the text, so 0 leaves a hidden "0".
     */
    public void setAttachment(int count) {
        if (count > 0) {
            if (mAttachmentLayout != null) {
                mAttachmentLayout.setVisibility(View.VISIBLE);
            }
            if (mAttachmentCountTv != null) {
                mAttachmentCountTv.setText(String.valueOf(count));
            }
        } else {
            if (mAttachmentLayout != null) {
                mAttachmentLayout.setVisibility(View.GONE);
            }
            if (mAttachmentCountTv != null) {
                mAttachmentCountTv.setText(String.valueOf(count));
            }
        }
    }

    /**
     * Stores the new access, updates both editors at once, and then rewires every click and focus
     * handler.
     */
    public void updateViewsAfterRoleChange(boolean canWrite) {
        this.mCanWrite = canWrite;
        if (mTaskNameEd != null) {
            mTaskNameEd.setEnabled(canEdit());
        }
        if (mDesEd != null) {
            mDesEd.setEnabled(canEdit());
        }
        setClickListener();
    }

    /**
     * Only records access. Unlike updateViewsAfterRoleChange, it refreshes no views.
     */
    public void setCanWrite(boolean canWrite) {
        this.mCanWrite = canWrite;
    }

    protected void initTodoViews(View itemView) {
        mChkTaskCompleted = (CheckBox) itemView.findViewById(R.id.chk_task_completed);
        // The checkbox starts unclickable, and setCompleted makes it clickable once a state is
        // bound.
        if (mChkTaskCompleted != null) {
            mChkTaskCompleted.setClickable(false);
        }

        mTodoOwnerLayout = (LinearLayout) itemView.findViewById(R.id.layout_todo_owner_info);
        mTodoActorNameTv = (TextView) itemView.findViewById(R.id.tv_todo_actor_name);
        mTodoTimestampTv = (TextView) itemView.findViewById(R.id.tv_todo_date_time);

        // the description views are looked up in the holder's own item view
        mDesLayout = (RelativeLayout) this.itemView.findViewById(R.id.layout_description);
        mDesIv = (BrandingStateImageView) itemView.findViewById(R.id.iv_des_icon);
        mDesEd = (EditText) this.itemView.findViewById(R.id.ed_todo_des);
        mDesTv = (ExpandableTextView) this.itemView.findViewById(R.id.tv_todo_des);
        if (mDesTv != null) {
            mDesTv.setLongClickable(false);
            // Both expand and shrink set the same flag, so any read-more toggle suppresses the
            // edit switch on the following click.
            mDesTv.setExpandListener(new ExpandableTextView.OnExpandListener() {

                @Override
                public void onExpand(ExpandableTextView view) {
                    mIsReadMoreBtnClicked = true;
                }

                @Override
                public void onShrink(ExpandableTextView view) {
                    mIsReadMoreBtnClicked = true;
                }
            });
        }
        // The description starts in read mode: the text view is shown and the editor hidden, until
        // a click on the text swaps them.
        if (mDesLayout != null) {
            mDesLayout.setVisibility(View.VISIBLE);
        }
        if (mDesTv != null) {
            mDesTv.setVisibility(View.VISIBLE);
            mDesTv.setOnClickListener(this);
        }
        if (mDesEd != null) {
            mDesEd.setVisibility(View.GONE);
            mDesEd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // On focus loss, the edited text is compared with the to-do's note, or else
                    // the flow's note. A change goes to the listener and the editor stays visible.
                    // An unchanged note switches the view back to the read-only text.
                    if (!hasFocus) {
                        String des = mDesEd.getText().toString();
                        String old = null;
                        if (mBaseObject != null && mBaseObject instanceof BinderTodo) {
                            old = ((BinderTodo) mBaseObject).getNote();
                        } else if (mFlow != null) {
                            old = mFlow.getNote();
                        }
                        if (!TextUtils.equals(des, old)) {
                            if (mActionListener != null) {
                                mActionListener.onUpdateTodoDes(des);
                            }
                        } else {
                            if (mDesTv != null) {
                                mDesTv.setVisibility(View.VISIBLE);
                            }
                            if (mDesEd != null) {
                                mDesEd.setVisibility(View.GONE);
                            }
                        }
                    }

                    if (hasFocus) {
                        mIsEditorMode =true;
                    } else {
                        mIsEditorMode =false;
                    }

                    // Pan mode keeps the focused editor in view above the keyboard instead of
                    // resizing the window.
                    if (hasFocus && mActivity != null) {
                        mActivity.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }

                }
            });
        }

        mTaskNameEd = (AutoMentionedTextView) itemView.findViewById(R.id.tv_todo_title);
        if (mTaskNameEd != null) {
            mTaskNameEd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus && mActivity != null) {
                        mActivity.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    // Shared with the title logic, which subclasses can override.
                    performTodoTitleEditTextFocusChange(view, hasFocus);
                }
            });
            // Read back right after it is set, so the same instance can be reattached later by
            // setClickListener.
            mTaskNameFocusListener = mTaskNameEd.getOnFocusChangeListener();
        }

        mPriorityLayout = itemView.findViewById(R.id.layout_priority);
        mPriorityIv = (BrandingStateImageView) itemView.findViewById(R.id.iv_priority_icon);
        mPriorityTv = (TextView) itemView.findViewById(R.id.tv_priority);

        mDueDateLayout = itemView.findViewById(R.id.layout_due_date);
        mDueDateIv = (BrandingStateImageView) itemView.findViewById(R.id.iv_due_date_icon);
        mDueDateTv = (TextView) itemView.findViewById(R.id.tv_due_date);

        mAssigneeLayout = itemView.findViewById(R.id.layout_assign);
        mAssigneeIv = (BrandingStateImageView) itemView.findViewById(R.id.iv_assignee_icon);
        mAssigneeAvatar = (MXAvatarImageView) itemView.findViewById(R.id.iv_assign_avatar);
        mAssignedToTv = (TextView) itemView.findViewById(R.id.tv_assign_name);

        mRemindLayout = itemView.findViewById(R.id.layout_remind_me);
        mRemindIv = (BrandingStateImageView) itemView.findViewById(R.id.iv_remind_icon);
        mRemindMeTv = (TextView) itemView.findViewById(R.id.tv_remind);

        mChecklistLayout = (ViewGroup) itemView.findViewById(R.id.layout_add_checklist);
        mChecklistIconIv = (BrandingStateImageView) itemView.findViewById(R.id.iv_checklist_icon);
        mChecklistNameTv = (TextView) itemView.findViewById(R.id.tv_checklist_name);
        mChecklistCountTv = (TextView) itemView.findViewById(R.id.tv_checklist_count);

        mAttachmentLayout = (ViewGroup) itemView.findViewById(R.id.layout_attachment);
        mAttachmentCountTv = (TextView) itemView.findViewById(R.id.tv_attachment_count);

    }

    public void setClickListener() {
        // A layout without the completed checkbox is treated as having no to-do views, and nothing
        // is wired.
        if (mChkTaskCompleted == null)
            return;

        // The checkbox is usable only in a non-embedded, writable holder. When the holder is
        // embedded, none of the other handlers are set either.
        mChkTaskCompleted.setEnabled(!mIsEmbedded && mCanWrite);
        if (!mIsEmbedded) {
            // Attachments and the checklist stay clickable even without write access, so they can
            // still be opened.
            mAttachmentLayout.setOnClickListener(this);
            if (mCanWrite) {
                mChkTaskCompleted.setOnClickListener(this);
            } else {
                mChkTaskCompleted.setOnClickListener(null);
            }
            mChecklistLayout.setOnClickListener(this);
            if (canEdit()) {
                mDueDateLayout.setOnClickListener(this);
                mPriorityLayout.setOnClickListener(this);
                mAssigneeLayout.setOnClickListener(this);
                mRemindLayout.setOnClickListener(this);
                mTaskNameEd.setEnabled(true);
                mTaskNameEd.setOnFocusChangeListener(mTaskNameFocusListener);
                mDesEd.setEnabled(true);
                mDesTv.setEnabled(true);
            } else {
                mDueDateLayout.setOnClickListener(null);
                mPriorityLayout.setOnClickListener(null);
                mAssigneeLayout.setOnClickListener(null);
                mRemindLayout.setOnClickListener(null);
                mTaskNameEd.setEnabled(false);
                // The title focus listener is removed here and set again when write access returns.
                mTaskNameEd.setOnFocusChangeListener(null);
                mDesEd.setEnabled(false);
                mDesTv.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Binder-name clicks are handled before the to-do check, so they work for flows that are
        // not to-dos.
        if (id == R.id.tv_binder_name) {
            if (mActionListener != null) {
                mActionListener.onBinderClick(view);
            }
            return;
        }
        // Other clicks are dropped for a flow without the to-do flag. When no flow is set at all,
        // they go through.
        if (mFlow != null && !mFlow.hasTodoFlag()) {
            return;
        }
        // The checkbox has already toggled when the click arrives, so isChecked() gives the
        // requested new state.
        if (id == R.id.chk_task_completed) {
            if (mActionListener != null)
                mActionListener.onCompleteTodo(mChkTaskCompleted.isChecked());
        } else if (id == R.id.layout_priority) {
            if (mActionListener != null)
                mActionListener.onSetPriority();
        } else if (id == R.id.layout_assign) {
            if (mActionListener != null)
                mActionListener.onSetAssignee();
        } else if (id == R.id.layout_remind_me) {
            if (mActionListener != null)
                mActionListener.onSetReminderDate();
        } else if (id == R.id.layout_due_date) {
            if (mActionListener != null)
                mActionListener.onSetDueDate();
        } else if (id == R.id.layout_add_checklist) {
            if (mActionListener != null)
                mActionListener.onChecklistClick();
        } else if (id == R.id.layout_attachment) {
            if (mActionListener != null)
                mActionListener.onAttachmentItemClick();
        } else if (id == R.id.tv_todo_des) {
            // Consumes the click that accompanied a read-more toggle and resets the flag, so only
            // the next click opens the editor.
            if (mIsReadMoreBtnClicked) {
                mIsReadMoreBtnClicked = false;
                return;
            }
            if (mDesTv != null) {
                mDesTv.setVisibility(View.GONE);
            }
            if (mDesEd != null) {
                mDesEd.setVisibility(View.VISIBLE);
                mDesEd.requestFocus();
                // Places the cursor after the last character, so editing continues from the end of
                // the note.
                mDesEd.setSelection(mDesEd.getText().length());
                AndroidUtils.showSoftKeyboard(mDesEd.getContext(), mDesEd);
            }
        }
    }

    public void setDescription(String des) {
        if (mDesTv != null) {
            // Null becomes "", and des is reassigned, so the editor and the icon check see the
            // same value.
            des = TextUtils.isEmpty(des) ? "" : des;
            mDesTv.setText(des);
            mDesTv.setEnabled(canEdit());
        }
        if (mDesEd != null) {
            des = TextUtils.isEmpty(des) ? "" : des;
            mDesEd.setText(des);
            mDesEd.setEnabled(canEdit());
        }
        if (mDesIv != null) {
            // The icon is enabled only when a note exists. An empty or null note gives a disabled
            // icon.
            mDesIv.setEnabled(!TextUtils.isEmpty(des));
        }
    }

    public void setCompleted(boolean completed) {
        if (mChkTaskCompleted != null) {
            mChkTaskCompleted.setVisibility(View.VISIBLE);
            mChkTaskCompleted.setChecked(completed);
            // Enables the checkbox that initTodoViews left unclickable.
            mChkTaskCompleted.setClickable(true);
        }
        if (mTaskNameEd != null) {
            if (completed) {
                // Adds or clears only the strike-through bit and keeps the other paint flags.
                mTaskNameEd.setPaintFlags(mTaskNameEd.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                mTaskNameEd.setPaintFlags(mTaskNameEd.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        // In bindTodoFields, setPriority runs after this and sets the priority row's enabled state
        // again from canEdit().
        if (mPriorityLayout != null)
            mPriorityLayout.setEnabled(!completed);
    }

    private void initFlowTodoLayout(View itemView) {
        initTodoViews(itemView);
        mFlowTodoDetailLayout = (LinearLayout) itemView.findViewById(R.id.layout_flow_todo);
        if (mFlowTodoDetailLayout != null) {
            // Returning true consumes long presses on the to-do container, so they do nothing.
            mFlowTodoDetailLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // Hidden until setTodoSwitch receives a true to-do flag.
            mFlowTodoDetailLayout.setVisibility(View.GONE);
        }
    }

    private void bindTodoFields() {
        // Needs the feature flag, the constructor's to-do switch and a bound flow. If any is
        // missing, the to-do views keep their previous state.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_todo_option) && mIsFlowTodoEnable && mFlow != null) {
            setCompleted(mFlow.isCompleted());
            setTodoSwitch(mFlow.hasTodoFlag());
            setPriority(mFlow.isMarked());
            setDueDate(mFlow.getDueDate());
            setAssignedTo(mFlow.getAssignee());
            setRemindMe(mFlow.getReminderTime());
            setTaskName(mFlow.getName());
            updateChecklistViews();
            setAttachment(mFlow.getReferences().size());
            setDescription(mFlow.getNote());

            // Runs after the setters so handlers and enabled states reflect the current mCanWrite.
            setClickListener();
        }
    }

    protected void setTodoSwitch(boolean isTodo) {
        if (isTodo) {
            if (mFlowTodoDetailLayout != null) {
                mFlowTodoDetailLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (mFlowTodoDetailLayout != null) {
                mFlowTodoDetailLayout.setVisibility(View.GONE);
            }
        }
    }

    protected void setPriority(boolean isPriority) {
        if (isPriority) {
            mPriorityIv.setEnabled(true);
            // Priority is boolean: a marked flow shows the Important label, and an unmarked one
            // shows an empty label with a disabled icon.
            mPriorityTv.setText(mContext.getResources().getString(R.string.Important));
        } else {
            mPriorityIv.setEnabled(false);
            mPriorityTv.setText("");
        }
        mPriorityLayout.setEnabled(canEdit());
    }

    protected void setDueDate(long dueDate) {
        // Zero or a negative time means no due date and clears the text.
        if (dueDate > 0) {
            mDueDateIv.setEnabled(true);
            mDueDateTv.setText(mContext.getString(R.string.due_x, AndroidUtils.formatDueDate(dueDate)));
            // A date that is today or already passed is shown in the danger colour, and later
            // dates in the normal flow colour.
            if (DateUtils.isToday(dueDate) || DateFormatUtil.isPassed(dueDate)) {
                mDueDateTv.setTextColor(mContext.getResources().getColor(R.color.mxColorDanger));
            } else {
                mDueDateTv.setTextColor(mContext.getResources().getColor(R.color.flow_text_color_1));
            }
        } else {
            mDueDateIv.setEnabled(false);
            mDueDateTv.setText("");
        }
        mDueDateLayout.setEnabled(canEdit());
    }

    protected void setAssignedTo(BinderMember assigned) {
        if (assigned != null) {
            mAssigneeIv.setEnabled(true);
            // INVISIBLE keeps the icon's space in the layout while the avatar takes its visual
            // place.
            mAssigneeIv.setVisibility(View.INVISIBLE);
            mAssigneeAvatar.setVisibility(View.VISIBLE);

            // Teams get the fixed team avatar and their team name. People get their cached avatar,
            // with initials as the fallback, and the assigned-to label.
            if (assigned.isTeam()) {
                mAssigneeAvatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                mAssignedToTv.setText(assigned.getTeamName());
            } else {
                String avatarPath = null;
                if (assigned != null) {
                    avatarPath = UserAvatarUtil.getCachedAvatar(assigned);
                }

                mAssigneeAvatar.setAvatarPicture(avatarPath, ContactInfo.getInitials(assigned));
                mAssignedToTv.setText(ApplicationDelegate.getString(R.string.Assigned_to_, assigned.getName()));
            }
        } else {
            mAssigneeIv.setEnabled(false);
            mAssigneeIv.setVisibility(View.VISIBLE);
            mAssignedToTv.setText("");
            // Resource 0 clears the avatar image before the view is hidden.
            mAssigneeAvatar.setAvatarPictureResource(0);
            mAssigneeAvatar.setVisibility(View.GONE);
        }
        mAssigneeLayout.setEnabled(canEdit());
    }

    public void setRemindMe(long remindMe) {
        // Any non-zero time counts as a reminder, so negative values are formatted too.
        if (remindMe != 0) {
            mRemindIv.setEnabled(true);
            mRemindMeTv.setText(mContext.getString(R.string.remind_me_on, AndroidUtils.formatRemindDate(remindMe)));
        } else {
            mRemindIv.setEnabled(false);
            mRemindMeTv.setText("");
        }
        mRemindLayout.setEnabled(canEdit());
    }

    private void updateChecklistViews() {
        if (mFlow == null) {
            return;
        }
        // Only the most recent checklist is shown. The counts come from the flow's totals over
        // tasks, not from that checklist alone.
        BinderChecklist checklist = mFlow.getLastChecklist();
        if (mChecklistLayout != null) {
            mChecklistLayout.setVisibility(View.VISIBLE);
        }
        if (checklist == null) {
            mChecklistIconIv.setEnabled(false);
            if (mChecklistNameTv != null) {
                mChecklistNameTv.setText("");
            }
            if (mChecklistCountTv != null) {
                mChecklistCountTv.setText("");
            }
        } else {
            mChecklistIconIv.setEnabled(true);
            if (mFlow != null) {
                if (mChecklistNameTv != null) {
                    mChecklistNameTv.setText(mFlow.getLastChecklist().getName());
                }
                if (mChecklistCountTv != null) {
                    // With 2 of 5 tasks completed, the format string receives 2 and 5.
                    mChecklistCountTv.setText(ApplicationDelegate.
                            getString(R.string.check_list_counts_format, mFlow.getTotalCompletedTaskCount(),
                                    mFlow.getTotalTaskCount()));
                }
            }
        }

        // When a checklist exists the row is always enabled so it can be opened. Otherwise it is
        // enabled only with write access, for adding one.
        mChecklistLayout.setEnabled(checklist == null ? canEdit() : true);
    }

    protected void setTaskName(String taskNameEd) {
        if (mTaskNameEd == null) {
            return;
        }

        // An empty name leaves the existing title text as it is.
        if (!TextUtils.isEmpty(taskNameEd))
            mTaskNameEd.setText(taskNameEd);
        mTaskNameEd.setEnabled(canEdit());
    }

    /**
     * Compared with the edited title to detect a rename. Requires mFlow to be set.
     */
    protected String getTaskName() {
        return mFlow.getName();
    }

    protected void performTodoTitleEditTextFocusChange(View view, boolean hasFocus) {
        // Casts mContext to Activity, so the holder must be built with an Activity context.
        // Nothing is sent while that activity is finishing.
        if (!hasFocus && !((Activity) mContext).isFinishing()) {
            String name = mTaskNameEd.getText().toString();

            // A blank title, including only spaces, does not go to the listener. The alert is
            // posted to run after the focus change, and the early return skips the mIsEditorMode
            // and mNeedAlert updates below.
            if (TextUtils.isEmpty(name.trim())) {
                new Handler().post(new TodoTitleAlert(this, view));
                return;
            } else if (!mFlow.hasTodoFlag()) {
                if (mActionListener != null)
                    mActionListener.onMakeTodo(name);
            } else {
                // A rename is reported only when the text differs from the flow's current name.
                if (!TextUtils.equals(name, getTaskName())) {
                    if (mActionListener != null)
                        mActionListener.onUpdateTodoName(name);
                }
            }
        }

        if (hasFocus) {
            mIsEditorMode =true;
        } else {
            mIsEditorMode =false;
        }

        mNeedAlert = true;
    }

    private MentionedPeopleAdapter mentionedPeopleAdapter;

    public void setMentionedPeopleAdapter(MentionedPeopleAdapter adapter) {
        this.mentionedPeopleAdapter = adapter;
        if (mTaskNameEd != null) {
            mTaskNameEd.setAdapter(mentionedPeopleAdapter);
            // Forwards each filtering constraint to the adapter so the mention list matches the
            // text being typed.
            mTaskNameEd.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onPerformFiltering(CharSequence constraint) {
                    if (mentionedPeopleAdapter != null) {
                        mentionedPeopleAdapter.setConstraint(constraint.toString());
                    }
                }
            });
        }
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }
}
