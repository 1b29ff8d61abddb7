package com.belrazo.binder.ui.flow;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MvpLazyFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.todo.TodoAttachmentsFragment;
import com.belrazo.binder.ui.flow.todo.TodoDatePickerDialog;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.todo.detail.assignee.SelectAssigneeFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.apache.commons.lang3.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

/**
 * T is the presenter that subclasses return from getPresenter, K is the header object type that
 * onFlowDataReady casts from the flow's base object without a check, and V is the header row
 * holder from createHeaderViewHolder. Subclasses must supply those three and the header context
 * menu, and can override the no-op hooks such as onMoreBtnClicked, otherMenuHandler and
 * deleteBaseObjQuietly.
 */
public abstract class AbsFlowDetailsFragment<T extends AbsFlowDetailsPresenter, K extends EntityBase, V extends BaseFlowDetailsViewHolder> extends MvpLazyFragment<T> implements FlowDetailsView, InputBoxHelper.OnInputBoxListener, View.OnClickListener, SimpleBarConfigurationFactory, FlowShareFileHelper.OnShareFileCallback, MXActivity.IBackPressedListener, FlowDetailsAdapter.FlowDetailsAdapterNotification, BaseFlowDetailsViewHolder.OnItemClickListener, TodoDatePickerDialog.OnCustomButtonListener, VoiceFeedHelper.OnVoiceCommentListener, FlowShareFileHelper.OnFileSelectorListener {
    public static final String TAG = AbsFlowDetailsFragment.class.getSimpleName();
    protected static final int MENU_ID_FLOW_EDIT = 1001;
    protected static final int MENU_ID_FLOW_DELETE = 1002;
    protected static final int MENU_ID_FLOW_COPY = 1003;
    protected static final int MENU_ID_FLOW_COPY_TO = 1004;
    protected static final int MENU_ID_FLOW_SHARE = 1005;
    protected static final int MENU_ID_FLOW_DOWNLOAD = 1006;
    protected static final int MENU_ID_FLOW_COPY_ADDRESS = 1007;
    protected static final int MENU_ID_FLOW_MOVE_TO = 1008;
    protected static final int MENU_ID_FLOW_ATTACHMENT_COPY_TO = 1009;
    protected static final int MENU_ID_FLOW_ATTACHMENT_SHARE = 1010;
    protected static final int MENU_ID_FLOW_ATTACHMENT_DOWNLOAD = 1011;
    protected static final int MENU_ID_FLOW_ATTACHMENT_DELETE = 1012;
    protected static final int MENU_ID_TODO_ATTACHMENT_DELETE = 1013;
    protected static final int MENU_ID_FLOW_POSITION_COPY = 1014;
    protected static final int MENU_ID_FLOW_POSITION_EDIT = 1015;
    protected static final int MENU_ID_FLOW_POSITION_DELETE = 1016;
    protected static final int MENU_ID_PAGE_COMMENT_COPY = 1017;
    protected static final int MENU_ID_PAGE_COMMENT_EDIT = 1018;
    protected static final int MENU_ID_PAGE_COMMENT_DELETE = 1019;
    protected static final int MENU_ID_TODO_COMMENT_COPY = 1020;
    protected static final int MENU_ID_TODO_COMMENT_EDIT = 1021;
    protected static final int MENU_ID_TODO_COMMENT_DELETE = 1022;
    /**
     * Tag used to show the due date picker; onCreateViewLazy finds a surviving picker by it, and
     * onCustomButtonClick compares against it to decide which date to clear.
     */
    public static final String FLOW_DUE_DATE_DLG = "FLOW_DUE_DATE_DLG";

    /**
     * Dialog tag that onClickPositive matches to run deleteBaseObjQuietly.
     */
    public static final String TAG_DELETE_BASE_OBJ = "delete_base_obj_dlg";
    /**
     * Edit-kind codes stored in mType; the context-menu Edit item sets TYPE_EDIT_FLOW_FEED before
     * startEditMessage runs.
     */
    public static final int TYPE_EDIT_FLOW_FEED = 1;
    public static final int TYPE_EDIT_BASE_OBJECT_FEED = 2;
    public static final int TYPE_EDIT_POSITIN_COMMENT = 3;
    public static final int TYPE_EDIT_PAGE_COMMENT = 4;
    public static final int TYPE_EDIT_TODO_COMMENT = 5;
    public int mType = TYPE_EDIT_FLOW_FEED;
    // To edit comment
    public BinderFeed mEditFeed = null;

    /**
     * Built in onFlowDataReady with only its object id set, to the flow's binder id; the 2FA
     * lookups, attachment navigation and getBinderId read it, so they need the flow data to have
     * arrived first.
     */
    protected BinderObject mBinderObject;
    /**
     * Filled from the "BinderFlowVO" argument in onCreate and replaced on each onFlowDataReady;
     * while it is null the input box stays hidden and no share helper or chat controller is set
     * up.
     */
    protected BinderFlow mFlow;
    /**
     * Assigned only on the first onFlowDataReady while still null, so later flow updates keep the
     * same header object.
     */
    public K mBaseObject;
    private MentionedPeopleAdapter<UserObject> mentionedPeopleAdapter;
    /**
     * Comment targeted by the current context-menu action. It is set at the start of
     * handleContextMenuItem and read by startEditMessage, the save path, updateFlowComment and
     * deleteReplyFeedQuietly, then cleared by copy, reset, update or delete.
     */
    protected BinderComment mEditComment;
    public ContextMenuRecyclerView mRecyclerView;
    protected FlowDetailsAdapter mAdapter;
    protected InputBoxHelper mInputBoxHelper;
    View contentView;

    protected BrandingStateImageView mBookmarkIv;
    protected LinearLayout mInputLayout;

    protected FlowShareFileHelper mShareHelper;
    /**
     * True between onStartRecording and onStopRecording; playNextAudio leaves screen rotation
     * locked while it is set.
     */
    protected boolean mIsRecording;

    /**
     * Set on every scroll step and cleared when scrolling goes idle, so the layout-change listener
     * doesn't jump to the last row while the user is moving the list.
     */
    private boolean isScrolling;
    /**
     * Serves as the handle of the large-file alert so dismissLargerFileAlertDialog can close it;
     * cancelling the alert sets it back to null.
     */
    private MXAlertDialog.OnAlertDialogListener largerFileAlertListener = null;

    protected V mViewHolder;

    protected ImageView mMoreBtn;
    protected TextView mTodoTv;
    protected BrandingSwitch mTodoSwitch;


    protected ActionBarView mActionBarView;
    protected LinearLayout mEditMsgLayout;
    protected EmojiconAutoMentionedTextView mEditor;
    protected TextView mSaveTv;

    /**
     * Read from "arg_flow_show_is_half"; when true the bookmark button is hidden.
     */
    protected boolean mIsHalfShow = false;
    /**
     * Set when the user sends text or voice; the next notifyItemsAdded scrolls to the end once and
     * clears it, so feeds that arrive from others don't move the list.
     */
    protected boolean mIsSendByMyself = false;

    /**
     * Handler on the main thread, used to show the keyboard a second after the flow data arrives.
     */
    protected Handler mHandler = new Handler();
    /**
     * Looked up by binder id under the "ChatController" key; its config supplies the edit and
     * delete time windows for the context menu.
     */
    protected ChatControllerImpl mChatController;
    protected ChatConfig mChatConfig;
    private TodoController.TodoDetailActionListener todoDetailActionListener;

    /**
     * Retaining the instance keeps fields such as mFlow, the presenter and the helpers across
     * configuration changes while the views are rebuilt.
     */
    public AbsFlowDetailsFragment() {
        setRetainInstance(true);
    }

    /**
     * Builds the long-press menu for a list row. Every item goes into group 18, the only group
     * onContextItemSelected routes to handleContextMenuItem, and feed types outside the four cases
     * below get an empty menu.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info == null) {
                return;
            }
            // Position 0 is the header holder installed in onCreateViewLazy, so its menu is left
            // to the subclass.
            final int position = info.position;
            // Basic object info
            if (position == 0) {
                onCreateBaseObjectContextMenu(menu, v, menuInfo);
                return;
            }
            DecoratedFeed adapterItem = null;
            if (mAdapter != null) {
                adapterItem = mAdapter.getItem(position);
            }
            if (adapterItem == null) {
                return;
            }
            BinderFeed feed = adapterItem.getOriginalFeed();
            // Each flag is true when the feed is still inside its time window: edit, comment
            // delete, or file delete, with the limits taken from the chat config.
            boolean isEditable = BinderFeedUtil.isEditOrDeleteTimeValid(feed, BinderUtil.getCommentEditExpireTime(mChatConfig));
            boolean isDeletableMsg = BinderFeedUtil.isEditOrDeleteTimeValid(feed, BinderUtil.getCommentDeleteExpireTime(mChatConfig));
            boolean isDeletableFile = BinderFeedUtil.isEditOrDeleteTimeValid(feed, BinderUtil.getFileDeleteExpireTime(mChatConfig));

            switch (feed.getType()) {
                case 102:
                    // Audio comments get neither Copy nor Edit; Copy is offered on other comments
                    // no matter who wrote them.
                    if (!BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed))) {
                        menu.add(18, MENU_ID_FLOW_COPY, 0, getString(R.string.Copy));
                    }

                    // Edit and Delete are only for the user's own feed and only with write access;
                    // Delete also needs the enable_delete_binder_content flag and the delete
                    // window.
                    if (adapterItem.isMyself() && canWrite()) {
                        if (!BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed)) && isEditable) {
                            menu.add(18, MENU_ID_FLOW_EDIT, 0, getString(R.string.Edit));
                        }
                        if (Flaggr.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isDeletableMsg) {
                            menu.add(18, MENU_ID_FLOW_DELETE, 0, getString(R.string.Delete));
                        }
                    }
                    break;
                case 606: {
                    BinderTodo todo = feed.getTodo();
                    boolean isActiveTodo = !feed.getTodoReference().isDeleted() && todo != null && !todo.isCompleted();
                    boolean canDelete = false;
                    if (isActiveTodo) {
                        canDelete = mPresenter.ownerHasDelegate() ? mPresenter.isDelegateOrOwner() : canWrite();
                    }
                    if (canDelete) {
                        menu.add(18, MENU_ID_TODO_ATTACHMENT_DELETE, 0, getString(R.string.Delete));
                    }
                    break;
                }
                // Same rules as type 102, but deleted items get no menu at all and the page
                // comment ids are used.
                case 260:
                    if (!adapterItem.isDeleted()) {
                        if (!BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed))) {
                            menu.add(18, MENU_ID_PAGE_COMMENT_COPY, 0, getString(R.string.Copy));
                        }
                        if (adapterItem.isMyself() && canWrite()) {
                            if (!BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed)) && isEditable) {
                                menu.add(18, MENU_ID_PAGE_COMMENT_EDIT, 0, getString(R.string.Edit));
                            }
                            if (Flaggr.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isDeletableMsg) {
                                menu.add(18, MENU_ID_PAGE_COMMENT_DELETE, 0, getString(R.string.Delete));
                            }
                        }
                    }
                    break;
                case 605:
                    if (!adapterItem.isDeleted()) {
                        if (!BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed))) {
                            menu.add(18, MENU_ID_TODO_COMMENT_COPY, 0, getString(R.string.Copy));
                        }
                        if (adapterItem.isMyself() && canWrite()) {
                            if (!BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed)) && isEditable) {
                                menu.add(18, MENU_ID_TODO_COMMENT_EDIT, 0, getString(R.string.Edit));
                            }
                            if (Flaggr.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isDeletableMsg) {
                                menu.add(18, MENU_ID_TODO_COMMENT_DELETE, 0, getString(R.string.Delete));
                            }
                        }
                    }
                    break;
            }
        }
    };

    private VoiceFeedHelper voiceFeedHelper;

    /**
     * Fills the long-press menu for the header row at position 0.
     */
    protected abstract void onCreateBaseObjectContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pan mode moves the window rather than resizing it when the keyboard opens; the edit
        // box's focus listener switches to resize while it has focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The flow arrives as a Parceler-wrapped VO and is turned back into a BinderFlow; without
        // this key mFlow stays null.
        if (getArguments().containsKey("BinderFlowVO")) {
            mFlow = ((BinderFlowVO) Parcels.unwrap(
                    getArguments().getParcelable("BinderFlowVO"))).toBinderFlow();
        }
        mIsHalfShow = getArguments().getBoolean("arg_flow_show_is_half", false);
        mentionedPeopleAdapter = new MentionedPeopleAdapter<>(getActivity(), new ArrayList<>());

        // The presenter must exist and be initialized here, before onCreateViewLazy calls
        // onViewCreate on it.
        mPresenter = getPresenter();
        mPresenter.initialize(mFlow);

        if (mFlow != null) {
            // Initial the flow share file helper
            mShareHelper = new FlowShareFileHelper(this, mPermissionHelper, this, this);
            mShareHelper.setBinderId(mFlow.getBinderId());

            // The controller may not be registered; mChatConfig then stays null.
            mChatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(mFlow.getBinderId(), "ChatController");
            if (mChatController != null) {
                mChatConfig = mChatController.getChatConfig();
            }
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);

        View view = mInflater.inflate(R.layout.fragment_abs_flow_details, null, false);
        setContentView(view);

        mRecyclerView = (ContextMenuRecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new FlowDetailsAdapter(this);
        // The header holder must be installed before setAdapter so the adapter serves it as
        // position 0.
        mViewHolder = createHeaderViewHolder();
        mViewHolder.setShownBinderName(isShowBinderName());
        mAdapter.setHeaderViewHolder(mViewHolder);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Starting a drag closes the file selector panel.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // hide file selector
                    if (mShareHelper != null) {
                        mShareHelper.hideFileSelector();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // reset scroll flag
                    isScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                isScrolling = true;
            }
        });
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // keep the latest item visible when the list shrinks, e.g. when the keyboard shows
                if (bottom < oldBottom && !isScrolling && mAdapter != null && mAdapter.getItemCount() > 0) {
                    // For example, with 12 rows and the keyboard raising the bottom edge, the list
                    // jumps to row 11, but only while the user isn't scrolling.
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                }
            }
        });
        mRecyclerView.setOnCreateContextMenuListener(contextMenuListener);

        // The add button follows hasAddFile (false unless overridden) and the voice button follows
        // hasShowVoiceButton; this fragment receives the send, record and add callbacks.
        mInputBoxHelper = InputBoxHelper.Builder()
                .init(getActivity(), view)
                .setAddButtonEnable(hasAddFile())
                .setVoiceButtonEnable(hasShowVoiceButton())
                .setListener(this);
        mInputLayout = (LinearLayout) findViewById(R.id.layout_input_box);
        // Visible only when a flow was passed; updateInputBox later sets it by write access.
        mInputLayout.setVisibility(mFlow != null ? View.VISIBLE : View.GONE);
        // Date pickers that survived recreation still hold the old listener, so they are found by
        // tag in the platform FragmentManager, where they were shown, and pointed at this
        // instance.
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getFragmentManager();
            if (fm != null) {
                TodoDatePickerDialog datePickerDialog = (TodoDatePickerDialog) fm.findFragmentByTag(FLOW_DUE_DATE_DLG);
                if (datePickerDialog != null) {
                    datePickerDialog.setOnCustomButtonListener(AbsFlowDetailsFragment.this);
                }
                TodoDatePickerDialog datePickerDialog2 = (TodoDatePickerDialog) fm.findFragmentByTag("REMIND_DATE_PICKER");
                if (datePickerDialog2 != null) {
                    datePickerDialog2.setOnCustomButtonListener(AbsFlowDetailsFragment.this);
                }
            }
        }
        /*edit message*/
        mEditMsgLayout = (LinearLayout) findViewById(R.id.layout_edit_message_box);
        mEditor = (EmojiconAutoMentionedTextView) findViewById(R.id.et_msg_input);
        // Resize is used while the editor has focus and pan again once focus leaves, restoring the
        // mode set in onActivityCreated.
        mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getActivity() != null) {
                    if (hasFocus) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        mEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only for text with something besides whitespace; for example "
                // " leaves it disabled.
                boolean enable = !android.text.TextUtils.isEmpty(s.toString().trim());
                if (mSaveTv != null) {
                    mSaveTv.setEnabled(enable);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        mSaveTv = (TextView) findViewById(R.id.tv_save);
        mSaveTv.setOnClickListener(this);
        // Called last so the presenter's callbacks find every view already bound.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }

        // Any back stack change, such as openChecklist pushing a fragment, stops the input box
        // helper.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                Log.i(TAG, "onBackStackChanged");
                if (mInputBoxHelper != null) mInputBoxHelper.stop();
            }
        });
    }

    /**
     * Created on first use; onPause and onDestroy release it, so the next audio click builds a new
     * one.
     */
    private void initVoiceFeedHelper() {
        if (voiceFeedHelper == null) {
            voiceFeedHelper = new VoiceFeedHelper(this);
        }
    }

    @Override
    public void onFileSelectorShown() {
        // Keeps the add button's checked state in step with the file selector's visibility.
        Log.i(TAG, "onFileSelectorShown");
        if (mInputBoxHelper != null) {
            mInputBoxHelper.setAddButtonChecked(true);
        }
    }

    @Override
    public void onFileSelectorHidden() {
        Log.i(TAG, "onFileSelectorHidden");
        if (mInputBoxHelper != null) {
            mInputBoxHelper.setAddButtonChecked(false);
        }
    }

    /**
     * Only a row that is on screen gets updated, and only if its play icon's tag is this very
     * feed, because a recycled holder may show another feed. For example, position 7 with rows 3
     * to 9 visible is updated, but position 12 is not.
     */
    @Override
    public void onPlayStateChanged(DecoratedFeed decoratedFeed) {
        VoiceFeedHolder viewHolder = null;
        if (mRecyclerView != null && mAdapter != null) {
            int pos = mAdapter.getPositionByDecoratedFeed(decoratedFeed);
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstPos = linearLayoutManager.findFirstVisibleItemPosition();
                int endPos = linearLayoutManager.findLastVisibleItemPosition();
                if (pos >= firstPos && pos <= endPos) {
                    RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(pos);
                    if (holder != null && holder instanceof FlowItemsViewHolder) {
                        viewHolder = ((FlowItemsViewHolder) holder).mVoiceCommentHolder;
                    }
                }
            }
        }
        if (viewHolder != null) {
            ImageView ivAudio = viewHolder.ivPlay;
            if (ivAudio != null && ivAudio.getTag() == decoratedFeed) {
                viewHolder.updateAudioState(decoratedFeed);
            }
        }
    }

    @Override
    public void onPlayCompleted(DecoratedFeed decoratedFeed) {
        // Moves on to the next feed when playback ends; playNextAudio decides whether it
        // continues.
        playNextAudio(decoratedFeed);
    }

    protected abstract T getPresenter();

    /**
     * Stores the flow, builds mBinderObject and passes flow, base object, write access and
     * activity to the header holder before refreshing the list and views. A null flow still
     * refreshes the views with the previous state.
     */
    @Override
    public void onFlowDataReady(BinderFlow flow) {
        if (flow != null) {
            mFlow = flow;
            if (mBaseObject == null) {
                mBaseObject = (K) mFlow.getBaseObject();
            }
            mBinderObject = new BinderObject();
            mBinderObject.setObjectId(mFlow.getBinderId());
        }

        if (mViewHolder != null) {
            mViewHolder.setFlow(flow);
            mViewHolder.setBaseObject(mBaseObject);
            mViewHolder.setCanWrite(canWrite());
            mViewHolder.setActivity(getActivity());
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        updateHeaderView();
        // The keyboard opens only when the binder object is writable and
        // "arg_flow_detail_show_keyboard" asks for it; the one-second delay gives the views time
        // to settle.
        boolean isWriteable = mBinderObject != null && mBinderObject.canWrite();
        updateViewsAfterRoleChange(isWriteable);
        if (isWriteable && isShowSoftKeyboard()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoftKeyBoard(true);
                }
            }, 1000);
        }
    }

    /**
     * Hides the input box when the presenter reports no write access.
     */
    protected void updateInputBox() {
        if (mInputLayout != null) {
            mInputLayout.setVisibility(canWrite() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateHeaderView() {
        checkBookmarkButton(mFlow != null && mFlow.isBookmarked());
        checkMoreButton();
        checkTodoSwitch();
    }

    /**
     * Returns 0 without a flow; showDueDatePicker treats 0 or less as having no due date.
     */
    protected long getDueDate() {
        return mFlow != null ? mFlow.getDueDate() : 0;
    }

    protected abstract V createHeaderViewHolder();

    /**
     * Defaults to true when the argument is absent.
     */
    protected boolean isShowBaseObject() {
        if (getArguments().containsKey("arg_flow_show_base_info")) {
            return getArguments().getBoolean("arg_flow_show_base_info", true);
        }
        return true;
    }

    /**
     * Defaults to false when the argument is absent; passed to the header holder in
     * onCreateViewLazy.
     */
    protected boolean isShowBinderName() {
        if (getArguments().containsKey("arg_flow_detail_show_binder_name")) {
            return getArguments().getBoolean("arg_flow_detail_show_binder_name", false);
        }
        return false;
    }

    /**
     * Releases the presenter and both helpers and drops any pending edit; the helpers are nulled
     * so later calls see them as gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.cleanup();
        }
        if (mShareHelper != null) {
            mShareHelper.cleanup();
            mShareHelper = null;
        }
        if (voiceFeedHelper != null) {
            voiceFeedHelper.cleanup();
            voiceFeedHelper = null;
        }
        mEditComment = null;
        mEditFeed = null;
    }

    @Override
    public void onDestroyView() {
        // The presenter is told before super tears down the views it may still reference.
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    /**
     * A null list leaves the current rows alone, while an empty list clears them. Unsupported
     * types are skipped, and each feed is checked for the signature-created case against the first
     * item of the list. For example, with items A, B and C, both B and C are compared with A.
     */
    @Override
    public void setListData(List<BinderFeed> items) {
        if (items == null) {
            return;
        }

        List<DecoratedFeed> data = new ArrayList<>();
        BinderFeed preFeed = null;
        if (!items.isEmpty()) {
            preFeed = items.get(0);
        }
        for (BinderFeed feed : items) {
            if (!BinderFeedUtil.isSupportedFlowActivity(feed)) {
                Log.w(TAG, "setListData: not supported feed type: {}", feed.getType());
                continue;
            }

            if (BinderFeedUtil.isCreatedSignatureActivity(preFeed, feed)) {
                Log.w(TAG, "setListData: signature created feed is not supported!");
                continue;
            }

            DecoratedFeed decoratedFeed = DecoratedFeed.wrap(feed);
            data.add(decoratedFeed);
        }
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (voiceFeedHelper != null) {
            tryToStopMediaPlayer();
            voiceFeedHelper.cleanup();
            voiceFeedHelper = null;
        }

        if (mInputBoxHelper != null) mInputBoxHelper.stop();
    }


    @Override
    public void onSendText(String message) {
        // Text made only of spaces and newlines is ignored; for example " \n " becomes "" after
        // both replacements and nothing is sent.
        if (TextUtils.isEmpty(message)
                || TextUtils.isEmpty(message.replaceAll(" ", "").replaceAll("\n", ""))) {
            return;
        }
        // Flags this as the user's own send so the next batch of added items scrolls the list to
        // the end.
        mIsSendByMyself = true;
        if (mPresenter != null) {
            mPresenter.sendTextMessage(message, MentionedPeopleUtil.getMentionedUserIds(message, mentionedPeopleAdapter.getOriginalValues()));
        }
    }

    /**
     * Sends the edit for the comment stored in mEditComment, then clears it even when there is no
     * presenter.
     */
    public void updateFlowComment(String target) {
        if (mPresenter != null) {
            mPresenter.updateTextMessage(mEditComment, target, MentionedPeopleUtil.getMentionedUserIds(target, mentionedPeopleAdapter.getOriginalValues()));
        }
        mEditComment = null;
    }

    public List<String> getMentionedUserIds(String target) {
        return MentionedPeopleUtil.getMentionedUserIds(target, mentionedPeopleAdapter.getOriginalValues());
    }

    @Override
    public void onSendVoice(String voiceMsgPath, long timeMillis) {
        mIsSendByMyself = true;
        if (mPresenter != null) {
            // The localized "Audio" string goes with the voice file as its text.
            mPresenter.sendVoiceMessage(voiceMsgPath, timeMillis, getActivity().getString(R.string.Audio));
        }
    }

    @Override
    public void onStartRecording() {
        // Stops any playing voice comment and broadcasts that recording has started.
        mIsRecording = true;
        sendRecordingBroadcast(true);
        tryToStopMediaPlayer();
    }

    @Override
    public void onStopRecording() {
        mIsRecording = false;
        sendRecordingBroadcast(false);
    }

    @Override
    public void onTouchUp() {
        // Broadcasts that recording has ended without changing mIsRecording; only onStopRecording
        // clears the flag.
        sendRecordingBroadcast(false);
    }

    @Override
    public void onAddButtonClicked(View view) {
        // handle the addition locally or remotely
        if (!mPresenter.handleAddButtonClick()) {
            checkAndShowFileSelector(view);
        }
    }

    @Override
    public void hideBottomPanel() {
        if (mShareHelper != null) mShareHelper.hideFileSelector();
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it requests the permission
     * with code 20190 and returns false, as it does when there is no activity.
     */
    @Override
    public boolean onCheckAudioRecordPermission() {
        // check activity
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // check permission to record audio
        if (PermissionHelper.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }

        // request permission
        mPermissionHelper.checkAndRequestPermissions(activity, 20190, null);
        return false;
    }

    @Override
    public void onCreateAudioFeed(String voiceMsgPath) {
        Log.i(TAG, "onCreateAudioFeed: path={}", voiceMsgPath);
        if (mPresenter != null) {
            mPresenter.createAudioFeed(voiceMsgPath);
        }
    }

    @Override
    public void onDiscardRecording() {
        // Discarding a recording is not handled here; it is only logged.
        Log.w(TAG, "The operation not supported!");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches onSetAssignee. A picked binder member or team member becomes
        // the assignee, other VO types are ignored, and an OK result with no data clears the
        // assignee.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Object vo = Parcels.unwrap(data.getParcelableExtra("vo"));
                    if (vo instanceof BinderMemberVO) {
                        final BinderMember user = ((BinderMemberVO) vo).toBinderMember();
                        if (mPresenter != null) {
                            mPresenter.assignTo(user);
                        }
                    } else if (vo instanceof TeamMemberVO) {
                        final TeamMember user = ((TeamMemberVO) vo).toTeamMember();
                        if (mPresenter != null) {
                            mPresenter.assignTo(user);
                        }
                    }

                } else {
                    if (mPresenter != null) {
                        mPresenter.assignTo(null);
                    }
                }
            }
        } else if (mShareHelper != null) {
            mShareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the header buttons and the edit box's cancel and save buttons by view id.
        int viewId = v.getId();
        if (R.id.btn_left_text == viewId) {
            onClose();
        } else if (R.id.iv_flow_book_mark == viewId) {
            toggleBookmark();
        } else if (R.id.btn_more == viewId) {
            onMoreBtnClicked(v);
        } else if (viewId == R.id.tv_cancel) {
            resetEditState();
        } else if (viewId == R.id.tv_save) {
            // Save ignores blank text and closes the editor without sending when the text matches
            // the original comment. Otherwise sendEditText must run before resetEditState, because
            // the reset clears the mEditComment that the update needs.
            String comment = mEditor.getText().toString();
            if (TextUtils.isEmpty(comment.trim())) {
                return;
            }
            String originComment = BinderCommentUtil.getComment(mEditComment);
            if (mEditor != null && StringUtils.equals(comment, originComment)) { // none change
                resetEditState();
                return;
            }
            sendEditText();
            resetEditState();
        }
    }

    /**
     * No-op hook for the more button; subclasses show their own menu.
     */
    protected void onMoreBtnClicked(View v) {

    }

    /**
     * Receives onClose when the details close.
     */
    public void setTodoDetailActionListener(TodoController.TodoDetailActionListener l) {
        todoDetailActionListener = l;
    }

    @Override
    public void onClose() {
        if (mPresenter != null) {
            mPresenter.sendCloseEvent();
        }
        if (todoDetailActionListener != null) {
            todoDetailActionListener.onClose();
        }
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    /**
     * Flips the button first and then sends the state read back from it, so the presenter receives
     * the new bookmark value.
     */
    private void toggleBookmark() {
        Log.d(TAG, "onBookmarkClicked");

        checkBookmarkButton(!mBookmarkIv.isActivated());
        if (mPresenter != null) {
            mPresenter.setBookmark(mBookmarkIv.isActivated());
        }
    }

    /**
     * Hides the button when the bookmark flag is off or the view is shown in half mode; nothing
     * here makes it visible again, but the activated state is always updated.
     */
    protected void checkBookmarkButton(boolean isBookmarked) {
        if (mBookmarkIv != null) {
            if (!Flaggr.getInstance().isEnabled(R.bool.enable_bookmark) || mIsHalfShow) {
                mBookmarkIv.setVisibility(View.GONE);
            }
            mBookmarkIv.setActivated(isBookmarked);
        }
    }

    /**
     * The picker starts at the current due date, or today if there is none, and shows its clear
     * button only when a date exists. Dates before today can't be picked.
     */
    private void showDueDatePicker() {
        Log.d(TAG, "onDueDateClicked");

        final TodoDatePickerDialog datePickerDialog = new TodoDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        if (getDueDate() > 0) {
            calendar.setTimeInMillis(getDueDate());
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            datePickerDialog.setArguments(args);
        }
        datePickerDialog.setOnCustomButtonListener(this);
        datePickerDialog.initialize(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change, so the hour and minute already in the calendar
                // (now, or those of the old due date) carry into the stored millis.
                calendar.set(year, monthOfYear, dayOfMonth);
                if (mPresenter != null) {
                    mPresenter.setDueDate(calendar.getTimeInMillis());
                }
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        //setup min date for due date picker.
        Calendar gcMinDate = Calendar.getInstance();
        gcMinDate.setTime(new Date());
        datePickerDialog.setMinDate(gcMinDate);
        datePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        datePickerDialog.show(getActivity().getFragmentManager(), FLOW_DUE_DATE_DLG);
    }

    /**
     * The custom button clears a date: 0 is sent as the due date or the remind time, depending on
     * which picker's tag sent the click.
     */
    @Override
    public void onCustomButtonClick(String dialogTag, View view) {
        if (FLOW_DUE_DATE_DLG.equals(dialogTag)) {
            if (mPresenter != null) {
                mPresenter.setDueDate(0L);
            }
        } else if ("REMIND_DATE_PICKER".equals(dialogTag)) {
            if (mPresenter != null) {
                mPresenter.setRemindMe(0L);
            }
        }
    }

    /**
     * Defaults to write access; passed to the checklist screen as its "editable" argument.
     */
    protected boolean canEdit() {
        return canWrite();
    }


    /**
     * Pushes the checklist screen with a VO copy of the flow and this fragment as its target.
     */
    private void openChecklist(BinderFlow flow) {
        if (flow == null) {
            return;
        }
        FlowChecklistFragment fragment = new FlowChecklistFragment();
        fragment.setTargetFragment(this, 0);
        Bundle args = new Bundle();
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(flow);
        args.putParcelable("BinderFlowVO", Parcels.wrap(vo));
        args.putBoolean("editable", canEdit());
        UIDevice.pushFragment(getActivity(), fragment, args, true, FlowChecklistFragment.TAG);
    }

    protected void checkTodoSwitch() {
        if (mTodoTv != null) {
            mTodoTv.setVisibility(View.GONE);
        }
        if (mTodoSwitch != null) {
            mTodoSwitch.setVisibility(View.GONE);
        }
    }


    /**
     * Base version hides the more button.
     */
    protected void checkMoreButton() {
        if (mMoreBtn != null) {
            mMoreBtn.setVisibility(View.GONE);
        }

    }

    /**
     * Off by default; updateOwnerCapTags and onCreateViewLazy pass it to the input box.
     */
    protected boolean hasAddFile() {
        return false;
    }

    protected boolean hasShowVoiceButton() {
        return true;
    }


    /**
     * If the chat controller has a 2FA listener, the selector opens only after it reports success,
     * and errors are only logged; without one it opens right away. mBinderObject must already be
     * set by onFlowDataReady.
     */
    private void checkAndShowFileSelector(View v) {
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(mBinderObject.getObjectId(), "ChatController");
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(v, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean passed) {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", passed);
                    if (passed) {
                        if (mShareHelper != null) {
                            mShareHelper.showFileSelector(getChildFragmentManager(), mBinderObject.getObjectId());
                        }
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errCode, errMsg);
                }
            });
        } else {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (mShareHelper != null) {
                mShareHelper.showFileSelector(getChildFragmentManager(), mBinderObject.getObjectId());
            }
        }

    }

    /**
     * Forwards to the input box helper; does nothing before the views exist.
     */
    protected void showSoftKeyBoard(boolean isShown) {
        if (mInputBoxHelper != null) {
            mInputBoxHelper.showSoftKeyboard(isShown);
        }
    }

    protected boolean hasActionsView() {
        return true;
    }

    protected void updateTitle() {
    }

    /**
     * The action bar view is only known once the configuration runs, so mActionBarView stays null
     * until then.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isFullScreen) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                mActionBarView = actionBarView;
                setActionBarLeftButton();
                updateTitle();
            }
        };
    }

    /**
     * The back button shows unless "key_show_back" is false, and also when there are no arguments.
     */
    protected void setActionBarLeftButton() {
        if (getArguments() != null) {
            if (getArguments().getBoolean("key_show_back", true)) {
                mActionBarView.showDefaultBackButton(0);
            } else {
                mActionBarView.hideLeftButton();
            }
        } else {
            mActionBarView.showDefaultBackButton(0);
        }
    }

    protected void initActionViews(View view) {
        mBookmarkIv = (BrandingStateImageView) view.findViewById(R.id.iv_flow_book_mark);
        mBookmarkIv.setOnClickListener(this);
        mMoreBtn = (ImageView) view.findViewById(R.id.btn_more);
        mMoreBtn.setOnClickListener(this);
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            mMoreBtn.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
        } else {
            mMoreBtn.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        }

        mTodoTv = (TextView) view.findViewById(R.id.tv_todo);
        mTodoSwitch = (BrandingSwitch) view.findViewById(R.id.btn_switch);
        if (mTodoSwitch != null) {
            if (mTodoTv != null) {
                // The label color starts from the switch's current checked state.
                int leftColor = mTodoSwitch.isChecked() ? ApplicationDelegate.getColor(R.color.flow_todo_title_enable) : ApplicationDelegate.getColor(R.color.flow_todo_title_disable);
                mTodoTv.setTextColor(leftColor);
            }
            // The listener also fires when the switch is checked from code, so makeTodo runs then
            // as well.
            mTodoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    makeTodo(isChecked);
                    if (mTodoTv != null) {
                        int leftColor = isChecked ? ApplicationDelegate.getColor(R.color.flow_todo_title_enable) : ApplicationDelegate.getColor(R.color.flow_todo_title_disable);
                        mTodoTv.setTextColor(leftColor);
                    }
                }
            });
            // A touch clears the header holder's mNeedAlert; returning false lets the switch
            // handle the touch as usual.
            mTodoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mViewHolder.mNeedAlert = false;
                    return false;
                }
            });
        }
        updateHeaderView();
    }

    @Override
    public void createImageFiles(List<ImageProcessor.BitmapInfo> bitmapInfos) {
        Log.i(TAG, "createImageFiles");
        if (mPresenter != null) {
            mPresenter.createImageFiles(bitmapInfos);
        }
    }

    @Override
    public void createWhiteboardFile() {
        Log.i(TAG, "createWhiteboardFile");
        if (mPresenter != null) {
            // Name is the localized "Whiteboard" word, an underscore and the local date-time
            // string; the size is the screen's width and height.
            String whiteboardFileName = ApplicationDelegate.getString(R.string.Whiteboard) + "_" + DateFormatUtil.getLocalDateTimeString(getActivity());
            int[] wh = AndroidUtils.getWidthAndHeight(getActivity().getApplication());
            mPresenter.createWhiteboardFile(wh[0], wh[1], whiteboardFileName);
        }
    }

    @Override
    public void uploadFile(BinderFolder folder, List<String> filePathList, boolean rotate90) {
        Log.i(TAG, "uploadFile");
        if (mPresenter != null) {
            mPresenter.uploadFiles(folder, filePathList, rotate90);
        }
    }

    /**
     * Same as the three-argument form with rotation off.
     */
    @Override
    public void uploadFile(BinderFolder folder, List<String> filePathList) {
        uploadFile(folder, filePathList, false);
    }

    @Override
    public void createVideoFile(ImageProcessor.VideoInfo videoInfo) {
        Log.i(TAG, "createVideoFile");
        if (mPresenter != null) {
            mPresenter.createVideoFile(videoInfo);
        }
    }

    @Override
    public void createGeoLocation(ImageProcessor.BitmapInfo bitmapInfo, String address) {
        Log.i(TAG, "createGeoLocation");
        if (mPresenter != null) {
            mPresenter.createLocationFile(bitmapInfo, address);
        }
    }

    @Override
    public void createUrlFile(String url, String fileName) {
        Log.i(TAG, "createUrlFile");
        if (mPresenter != null) {
            mPresenter.createUrlFile(url, fileName);
        }
    }

    @Override
    public void createWebNote(String url, String fileName) {
        Log.i(TAG, "createWebNote");
        if (mPresenter != null) {
            // Web notes have no size or extra data here, so 0, 0 and null are passed.
            mPresenter.createWebFile(url, fileName, 0, 0, null);
        }
    }

    @Override
    public void onCopyBinderFiles(String toObjectId, List<BinderFile> binderFiles) {
        Log.i(TAG, "onCopyBinderFiles");
        if (mPresenter != null) {
            mPresenter.copyBinderFiles(toObjectId, binderFiles);
        }
    }

    @Override
    public void createRemoteDesktopFile(XeAgent agent, Entry entry) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (mPresenter != null) {
            mPresenter.importAgentFiles(agent, entry);
        }
    }

    /**
     * Back is always consumed: it first closes an open file selector, and otherwise closes the
     * details.
     */
    @Override
    public boolean onBack() {
        if (mShareHelper != null && mShareHelper.isFileSelectorShown()) {
            mShareHelper.hideFileSelector();
            return true;
        } else {
            onClose();
            return true;
        }
    }

    /**
     * Write access is false until a presenter exists.
     */
    protected boolean canWrite() {
        if (mPresenter != null) {
            return mPresenter.canWrite();
        } else {
            return false;
        }
    }

    @Override
    public void reloadBinderMembers(List<BinderMember> members) {
        // Members and bots go into the same mention adapter, which is then wired to the views
        // again.
        MentionedPeopleUtil.addBinderMembers(mentionedPeopleAdapter, members);
        updateMentionAdapters();
    }

    @Override
    public void reloadBots(List<Bot> bots) {
        MentionedPeopleUtil.addBots(mentionedPeopleAdapter, bots);
        updateMentionAdapters();
    }

    /**
     * In a public conversation the mention adapter is not attached to the input box, the header or
     * the editor. Each call replaces the editor's filter listener, which passes the typed text to
     * the adapter.
     */
    private void updateMentionAdapters() {
        boolean isPublicChat = mPresenter != null && mPresenter.isPublicConversation() ? true : false;
        if (!isPublicChat) {
            if (mInputBoxHelper != null) {
                mInputBoxHelper.setMentionedPeopleAdapter(mentionedPeopleAdapter);
            }
            if (mViewHolder != null) {
                mViewHolder.setMentionedPeopleAdapter(mentionedPeopleAdapter);
            }
            if (mEditor != null) {
                mEditor.setAdapter(mentionedPeopleAdapter);
                mEditor.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                    @Override
                    public void onPerformFiltering(CharSequence text) {
                        if (mentionedPeopleAdapter != null) {
                            mentionedPeopleAdapter.setConstraint(text.toString());
                        }
                    }
                });
            }

        }
    }

    public MentionedPeopleAdapter getMentionedPeopleAdapter() {
        return mentionedPeopleAdapter;
    }


    @Override
    public void onItemClick(FlowDetailsAdapter.FlowDetailsAdapterNotificationType type, DecoratedFeed feed, View view, Object object) {
        // Only audio and attachment clicks are handled; other types do nothing.
        switch (type) {
            case AUDIO:
                onAudioButtonClick(feed);
                break;
            case ATTACHMENT:
                onAttachmentClick(feed);
                break;
            default:
                break;
        }
    }

    private void onAttachmentClick(DecoratedFeed feed) {
        Log.i(TAG, "onAttachmentClick: feed={}", feed);
        if (feed == null) {
            return;
        }
        BinderFeed binderFeed = feed.getOriginalFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", binderFeed);
        if (binderFeed != null) {
            if (binderFeed.getType() == 606) {
                if (!binderFeed.getTodoReference().isDeleted()) {
                    List<EntityBase> attachedFiles = binderFeed.getAttachedFiles();
                    if (attachedFiles != null && !attachedFiles.isEmpty()) {
                        EntityBase file = attachedFiles.get(0);
                        if (file != null) {
                            Navigator.navigateToAttachmentsPageView(getContext(), mBinderObject, (BinderTodo) mBaseObject, file);
                        }
                    }
                }
            } else {
                if (!binderFeed.getFlowReference().isDeleted()) {
                    List<EntityBase> attachedFiles = binderFeed.getAttachedFiles();
                    navigateToAttachments(attachedFiles);
                }
            }
        }
    }

    private void navigateToAttachments(List<EntityBase> attachedFiles) {
        if (attachedFiles != null && !attachedFiles.isEmpty()) {
            // only display the first one
            EntityBase base = attachedFiles.get(0);
            if (mBinderObject == null || base == null) {
                return;
            }

            // Only pages and files can be opened; other entity kinds are ignored.
            if (!(base instanceof BinderPage) && !(base instanceof BinderFile)) {
                return;
            }
            Navigator.navigateToAttachmentsPageView(getContext(), mBinderObject, mFlow, base);
        }
    }

    /**
     * Creates the voice helper if needed and plays the feed through it.
     */
    protected void onAudioButtonClick(DecoratedFeed feed) {
        if (voiceFeedHelper == null) {
            initVoiceFeedHelper();
        }
        if (voiceFeedHelper != null) {
            voiceFeedHelper.play(feed);
        }
    }

    /**
     * Stops playback and unlocks screen rotation, except on API level O, where rotation is left as
     * is.
     */
    public void tryToStopMediaPlayer() {
        // stop all media audio player
        if (voiceFeedHelper != null) {
            voiceFeedHelper.stop();
        }

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockScreenRotation(false, getActivity());
        }
    }

    /**
     * Keeps playing only while the next feed comes from the same actor. For example, two clips
     * from one person play back to back, but a clip from someone else stops the chain and unlocks
     * rotation unless a recording is in progress.
     */
    private void playNextAudio(DecoratedFeed feed) {
        DecoratedFeed nextFeed = mAdapter.getNextFeed(feed);
        if (nextFeed != null && (feed != null)) {
            BinderFeed curBinderFeed = nextFeed.getOriginalFeed();
            BinderFeed binderFeed = feed.getOriginalFeed();
            String curFeedActor = curBinderFeed.getActorId();

            if (TextUtils.equals(curFeedActor, binderFeed.getActorId())) {
                onAudioButtonClick(nextFeed);
                return;
            }
        }

        if (!mIsRecording) {
            AndroidUtils.lockScreenRotation(false, getActivity());
        }
    }

    // handle the context menu items
    private void handleContextMenuItem(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final DecoratedFeed feed = (mAdapter != null ? mAdapter.getItem(info.position) : null);
        if (feed == null) {
            return;
        }
        // Set before the switch on purpose: Edit reads it, and the delete confirmation leaves it
        // set so the later deleteReplyFeedQuietly call still sees it.
        mEditComment = BinderFeedUtil.getComment(feed.getOriginalFeed());
        switch (item.getItemId()) {
            case MENU_ID_FLOW_EDIT:
                if (mEditComment != null) {
                    mEditFeed = feed.getOriginalFeed();
                    mType = TYPE_EDIT_FLOW_FEED;
                    startEditMessage();
                }
                break;
            case MENU_ID_FLOW_DELETE:
                // With enable_show_delete_message on, a confirmation dialog is shown and
                // onClickPositive deletes later; otherwise the delete happens at once.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyConfirm(feed.getOriginalFeed());
                } else {
                    deleteReplyFeedQuietly(feed.getOriginalFeed());
                }
                break;
            case MENU_ID_FLOW_COPY:
                if (mEditComment != null) {
                    // Copies the normal text of the comment rather than its raw form, then drops
                    // the edit target.
                    String copyComment = BinderCommentUtil.getNormalComment(mEditComment);
                    ClipboardUtil.copyToClipboard(getActivity(), copyComment);
                    mEditComment = null;
                }
                break;
            case MENU_ID_FLOW_ATTACHMENT_DELETE:
                if (feed != null) {
                    // Deleting an attachment goes through the same 2FA gate as opening the file
                    // selector; errors are only logged.
                    ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(mBinderObject.getObjectId(), "ChatController");
                    if (chatController != null && chatController.get2FAActionListener() != null) {
                        chatController.get2FAActionListener().onAction(mRecyclerView, new ApiCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean passed) {
                                Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", passed);
                                if (passed) {
                                    showDeleteFlowAttachmentDialog(feed.getOriginalFeed().getFlowReference());
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errCode, errMsg);
                            }
                        });
                    } else {
                        Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
                        showDeleteFlowAttachmentDialog(feed.getOriginalFeed().getFlowReference());
                    }
                }
                break;
            // Other ids clear the edit target before the subclass handles them.
            default:
                mEditComment = null;
                otherMenuHandler(item, feed);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 18 items, the ones built by contextMenuListener, are handled here; the result
        // of super is always returned.
        if (item.getGroupId() == 18) {
            handleContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * No-op hook for ids the base handler does not use.
     */
    protected void otherMenuHandler(MenuItem item, DecoratedFeed feed) {

    }

    /**
     * Broadcasts the recording start or end locally, with the state as a boolean extra.
     */
    private void sendRecordingBroadcast(boolean recordingStart) {
        Intent voiceMessageIntent = new Intent(SdkIntent.ACTION_VOICE_MESSAGE_RECORD_START_END);
        voiceMessageIntent.putExtra("key_voice_message_record", recordingStart);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(voiceMessageIntent);
    }


    /**
     * Appends the items, then on a self-sent message scrolls to the end 600 ms later and clears
     * the self-send flag.
     */
    @Override
    public void notifyItemsAdded(List<BinderFeed> items) {
        if (mAdapter == null) {
            return;
        }
        if (items != null && !items.isEmpty()) {
            mAdapter.addAll(items);
        }
        if (mIsSendByMyself) {
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount());
                }
            }, 600);
            mIsSendByMyself = false;
        }
    }

    @Override
    public void notifyItemsUpdated(List<BinderFeed> items) {
        if (mAdapter == null) {
            return;
        }
        if (items != null && !items.isEmpty()) {
            for (BinderFeed feed : items) {
                mAdapter.update(feed);
            }
        }
    }

    /**
     * Stops playback if the deleted feed is the one playing, then removes each feed.
     */
    @Override
    public void notifyItemsDeleted(List<BinderFeed> items) {
        if (mAdapter == null) {
            return;
        }
        if (items != null && !items.isEmpty()) {
            for (BinderFeed feed : items) {
                if (voiceFeedHelper != null && voiceFeedHelper.isCurFeedPlaying(feed)) {
                    // check if deleted feed is being played
                    tryToStopMediaPlayer();
                }
                mAdapter.remove(feed);
            }
        }
    }

    @Override
    public void notifyChecklistUpdate() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyBaseObjectUpdate() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyBaseObjectDelete() {
        // Deleting the base object closes the details.
        onClose();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs mEditComment; it shows the edit box with the comment text and the cursor at the end,
     * then focuses it and opens the keyboard after 200 ms.
     */
    protected void startEditMessage() {
        if (mEditComment == null) {
            return;
        }
        String comment_txt = BinderCommentUtil.getComment(mEditComment);
        if (mEditMsgLayout != null) {
            mEditMsgLayout.setVisibility(View.VISIBLE);
        }
        if (mEditor != null) {
            mEditor.setText(comment_txt);
            mEditor.setSelection(comment_txt.length());
            getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mEditor != null) {
                        mEditor.requestFocus();
                        UIDevice.showSoftKeyboard(mEditor.getContext(), mEditor);
                    }
                }
            }, 200);
        }
    }

    /**
     * Blank text is not sent. For type 102 the edited feed is updated through
     * updateCommentOffline, and for other types through updateFlowComment with mEditComment.
     * Without mEditFeed nothing is sent, but the keyboard is still hidden.
     */
    protected void sendEditText() {
        if (mEditor == null) {
            return;
        }
        String message = mEditor.getText().toString();
        if (TextUtils.isEmpty(message)
                || TextUtils.isEmpty(message.replaceAll(" ", "").replaceAll("\n", ""))) {
            return;
        }
        if (mEditFeed != null) {
            if (mEditFeed.getType() == 102) {
                if (mPresenter != null) {
                    mPresenter.updateCommentOffline(mEditFeed, message, getMentionedUserIds(message));
                }
            } else {
                updateFlowComment(message);
            }
        }
        UIDevice.hideSoftKeyboard(mEditor.getContext(), mEditor);
    }

    /**
     * Clearing the text also disables Save through the text watcher; the box is hidden, the edit
     * target dropped and the keyboard closed.
     */
    private void resetEditState() {
        if (mEditor != null) {
            mEditor.setText("");
        }
        if (mEditMsgLayout != null) {
            mEditMsgLayout.setVisibility(View.GONE);
        }
        mEditComment = null;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Hook so subclasses can change how an attachment is removed.
     */
    protected void deleteFlowAttachment(FlowReference flowReference) {
        mPresenter.deleteFlowAttachment(flowReference);
    }

    @Override
    public void onClickPositive(AlertDialogFragment fragment) {
        super.onClickPositive(fragment);
        // The confirm dialogs carry only objectId and itemId, so the item to delete is rebuilt
        // from those two fields alone.
        String dlgTag = fragment.getTag();
        if ("delete_flow_attachment_dlg".equals(dlgTag)) {
            if (mPresenter != null) {
                Bundle bundle = fragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                FlowReference flowReference = new FlowReference();
                flowReference.setObjectId(objectId);
                flowReference.setId(itemId);
                deleteFlowAttachment(flowReference);
            }
        } else if ("delete_chat_reply_dlg".equals(dlgTag)) {
            if (mPresenter != null) {
                Bundle bundle = fragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                deleteReplyFeedQuietly(feed);
            }
        } else if (TAG_DELETE_BASE_OBJ.equals(dlgTag)) {
            deleteBaseObjQuietly();
        }
    }

    /**
     * Stores the reference's object and item ids in the dialog's extras; onClickPositive reads
     * them back.
     */
    protected void showDeleteFlowAttachmentDialog(FlowReference flowReference) {
        if (flowReference != null) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            builder.setMessage(ApplicationDelegate.getString(R.string.Are_you_sure_to_remove_this_attachment));
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);

            Bundle bundle = new Bundle();
            bundle.putString("objectId", flowReference.getObjectId());
            bundle.putString("itemId", flowReference.getId());
            builder.setExtras(bundle);

            showDialog(builder.create(), "delete_flow_attachment_dlg");
        }
    }

    @Override
    public void navigateToBotAutoLink(String url) {
        // Empty or null URLs are ignored.
        if (!TextUtils.isEmpty(url)) {
            URL urlObject = null;
            try {
                urlObject = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UIDevice.openURL(getActivity(), urlObject);
        }
    }

    @Override
    public void showLargerFileUploadAlert() {
        // One listener object is reused as the handle for showing and dismissing the alert until
        // it is cancelled.
        if (largerFileAlertListener == null) {
            largerFileAlertListener = new MXAlertDialog.OnAlertDialogListener() {
                @Override
                public void onCancelled() {
                    largerFileAlertListener = null;
                }
            };
        }
        MXAlertDialog.showAlert(getActivity(), getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), largerFileAlertListener);
    }

    @Override
    public void dismissLargerFileAlertDialog() {
        if (largerFileAlertListener != null) {
            MXAlertDialog.dismissAlertByListener(largerFileAlertListener);
        }
    }

    @Override
    public void onWhiteboardCreatedSuccess(BinderFile whiteboard) {

        // Opens the new whiteboard only when its first page has type 0, using a binder object
        // built from the flow's binder id.
        if (mFlow != null && whiteboard != null && whiteboard.getFirstPage() != null) {
            if (whiteboard.getFirstPage().getType() == 0) {
                BinderObject object = new BinderObject();
                object.setObjectId(mFlow.getBinderId());
                Navigator.navigateToPageView(getActivity(), object, whiteboard);
            }
        }

    }

    /**
     * Refreshes the header, input box and header holder; losing write access also closes an open
     * edit.
     */
    @Override
    public void updateViewsAfterRoleChange(boolean isWriteable) {
        updateHeaderView();
        updateInputBox();
        if (mViewHolder != null) {
            mViewHolder.updateViewsAfterRoleChange(isWriteable);
        }

        if (!isWriteable) {
            resetEditState();
        }
    }

    @Override
    public void showBinderDeletedAlert() {
        if (getActivity() == null) {
            return;
        }
        // Closing the alert also closes the details.
        MXAlertDialog.showAlert(getContext(), getString(R.string.Msg_flow_binder_deleted), R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                onClose();
            }
        });
    }

    @Override
    public void showUploadFileErrorDialog(int errorCode, String errorMsg) {
        // Only codes 2050 and 2040 show a message, the file-not-supported and malware-detected
        // texts; any other code is silent.
        if (errorCode == 2050) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.file_not_support), null);
        } else if (errorCode == 2040) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.malware_detected), null);
        }
    }

    /**
     * Defaults to false when the argument is absent.
     */
    protected boolean isShowSoftKeyboard() {
        if (getArguments().containsKey("arg_flow_detail_show_keyboard")) {
            return getArguments().getBoolean("arg_flow_detail_show_keyboard");
        }
        return false;
    }

    @Override
    public void onCompleteTodo(boolean completed) {
        Log.i(TAG, "onCompleteTodo");
        if (mPresenter != null) {
            mPresenter.completeTodo(completed);
        }
    }

    @Override
    public void onSetPriority() {
        Log.i(TAG, "onSetPriority");
        if (mPresenter != null) {
            // Sends the opposite of the flow's current marked state.
            mPresenter.flagTodo(!getPriority());
        }
    }

    @Override
    public void onUpdateTodoName(String todoName) {
        Log.i(TAG, "onUpdateTodoName {}", todoName);
        if (mPresenter != null) {
            mPresenter.updateTodoName(todoName, getMentionedUserIds(todoName));
        }
    }

    @Override
    public void onUpdateTodoDes(String todoDes) {
        Log.i(TAG, "onUpdateTodoDes {}", todoDes);
        if (mPresenter != null) {
            mPresenter.updateTodoDes(todoDes);
        }
    }

    @Override
    public void onDeleteAttachment(EntityBase base) {

    }

    @Override
    public void onSetAssignee() {
        // Opens the assignee picker for this binder with request code 100, which onActivityResult
        // handles.
        final Bundle bundle = new Bundle();
        bundle.putString("binder_id", getBinderId());
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 100, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectAssigneeFragment.class.getName(), bundle);
    }

    @Override
    public void onSetReminderDate() {

        // Works like the due date picker, but starts at the current reminder time and uses its own
        // tag and listener.
        final TodoDatePickerDialog datePickerDialog = new TodoDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        long reminderTime = getReminderTime();
        if (reminderTime > 0) {
            calendar.setTimeInMillis(reminderTime);
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            datePickerDialog.setArguments(args);
        }
        datePickerDialog.setOnCustomButtonListener(this);
        datePickerDialog.initialize(new ReminderDateSetListener(calendar),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        //setup min date for due date picker.
        Calendar gcMinDate = Calendar.getInstance();
        gcMinDate.setTime(new Date());
        datePickerDialog.setMinDate(gcMinDate);
        datePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        datePickerDialog.show(getActivity().getFragmentManager(), "REMIND_DATE_PICKER");
    }

    @Override
    public void onChecklistClick() {
        openChecklist(mFlow);
    }

    @Override
    public void onSetDueDate() {
        showDueDatePicker();
    }

    @Override
    public void onMakeTodo(String todoName) {
        if (mPresenter != null) {
            mPresenter.makeTodo(todoName, getMentionedUserIds(todoName));
        }
    }

    @Override
    public void onCloseTodo() {
        if (mPresenter != null && mFlow.hasTodoFlag()) {
            mPresenter.closeTodo();
        }
    }

    /**
     * Pushes the attachments screen with a VO copy of the flow and request code 256 on the target.
     */
    @Override
    public void onAttachmentItemClick() {
        TodoAttachmentsFragment fragment = new TodoAttachmentsFragment();
        fragment.setTargetFragment(this, 256);
        Bundle args = new Bundle();
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(mFlow);
        args.putParcelable("arg_base_object", Parcels.wrap(vo));
        UIDevice.pushFragment(getActivity(), fragment, args, true, TodoAttachmentsFragment.TAG);
    }

    protected long getReminderTime() {
        return mFlow.getReminderTime();
    }

    protected boolean getPriority() {
        return mFlow.isMarked();
    }

    /**
     * Returns an empty string until onFlowDataReady has built the binder object.
     */
    protected String getBinderId() {
        return mBinderObject != null ? mBinderObject.getUserBinder().getBinderId() : "";
    }

    /**
     * Keeps the calendar the picker started from, so the chosen day keeps that calendar's time of
     * day before being sent as the remind time.
     */
    class ReminderDateSetListener implements com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener {
        private final Calendar calendar;

        ReminderDateSetListener(Calendar calendar) {
            this.calendar = calendar;
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            this.calendar.set(year, monthOfYear, dayOfMonth);
            if (mPresenter != null) {
                mPresenter.setRemindMe(this.calendar.getTimeInMillis());
            }
        }
    }

    public void makeTodo(boolean isChecked) {
        if (!isChecked) { // close todo flow
            onCloseTodo();
        } else {
            // make todo
            if (mFlow != null && !mFlow.hasTodoFlag()) {
                if (mFlow != null && !TextUtils.isEmpty(mFlow.getName())) {
                    onMakeTodo(mFlow.getName());
                }
                mViewHolder.mTaskNameEd.requestFocus();
                mViewHolder.mTaskNameEd.setSelection(mViewHolder.mTaskNameEd.getText().length());
                AndroidUtils.showSoftKeyboard(getActivity(), mViewHolder.mTaskNameEd);
            }
        }
        final LinearLayout todoContentLayout = mViewHolder.mFlowTodoDetailLayout;
        if (todoContentLayout != null) {
            todoContentLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBinderClick(View view) {
        Intent intent = new Intent(SdkIntent.ACTION_OPEN_CHAT);
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(mBinderObject.getUserBinder());
        intent.putExtra("UserBinderVO", Parcels.wrap((vo)));
        if (getOriginalFeed() != null) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(getOriginalFeed());
            intent.putExtra("BinderFeedVO", Parcels.wrap((feedVO)));
        }
        // Open chat
        intent.putExtra("arg_open_todo_detail", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    protected BinderFeed getOriginalFeed() {
        if (mFlow != null) {
            return mFlow.getOriginalFeed();
        }
        return null;
    }

    @Override
    public void updateOwnerCapTags() {
        if (mInputBoxHelper != null) {
            mInputBoxHelper.setAddButtonEnable(hasAddFile());
        }
        checkTodoSwitch();
    }

    /**
     * No-op hook run when the base-object delete dialog is confirmed.
     */
    protected void deleteBaseObjQuietly() {

    }

    /**
     * Keeps the feed's object and item ids in the dialog extras for onClickPositive.
     */
    protected void showDeleteReplyConfirm(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getString(R.string.Delete_Reply);
        String message = ApplicationDelegate.getString(R.string.Delete_your_reply);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);

        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);

        showDialog(builder.create(), "delete_chat_reply_dlg");
    }

    /**
     * Deletes only while mEditComment is set, as it is after a context-menu action, and clears it
     * afterwards.
     */
    protected void deleteReplyFeedQuietly(BinderFeed feed) {
        if (mEditComment != null && mPresenter != null) {
            mPresenter.deleteTextMessage(feed);
            mEditComment = null;
        }
    }

}
