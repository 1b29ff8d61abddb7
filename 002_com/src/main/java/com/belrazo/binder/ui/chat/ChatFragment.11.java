package com.belrazo.binder.ui.chat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationModelDelegate;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.ContactFileDetailsFragment;
import com.belrazo.binder.ui.share.PageFeedShareHelper;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.ContactFileUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import ezvcard.VCard;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import org.parceler.Parcels;

/**
 * Chat screen that turns list-item clicks, presenter share and email callbacks, and confirmed
 * dialogs into presenter calls or navigation. Nearly every presenter call is guarded by a null
 * check on mPresenter, so a late callback after the presenter is gone does nothing.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener,
    ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener, VoiceFeedHelper.OnVoiceCommentListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private static final String TAG = "chat_fragment";
    private TextView titleView;
    private TextView subtitleView;
    private ImageView avatarView;
    private RelativeLayout inputContainer;
    private View contentView2;
    private LinearLayout attachmentLayout2;
    private EmojiconAutoMentionedTextView messageInput;
    private VoiceFeedHelper voiceFeedHelper;
    private ConversationModelDelegate conversationDelegate;

    /**
     * Stays null unless the host sets it. When it is set, its listeners take over the join-meet
     * and missed-call clicks from the default handling.
     */
    ChatControllerImpl chatController = null;

    /**
     * Tells the open* helpers how to present a page. Item clicks use only NORMAL_PAGE and
     * EDIT_PAGE.
     */
    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    @Override
    public void onItemClick(ChatListViewAdapter.ChatListViewAdapterNotificationType type, DecoratedFeed decoratedFeed, View view, Object extra) {
        switch (type) {
            case AVATAR:
                openMemberProfile(decoratedFeed);
                break;
            case AVATAR_LONG:
                onAvatarLongClicked(decoratedFeed, view);
                break;
            case AUDIO:
                onAudioButtonClick(decoratedFeed);
                break;
            case VIDEO:
                playPageMedia(decoratedFeed.getOriginalFeed());
                break;
            case PAGE: {
                openFeedBaseObject(decoratedFeed.getOriginalFeed(), PageMode.NORMAL_PAGE);
                break;
            }
            case EDIT_PAGE: {
                openFeedBaseObject(decoratedFeed.getOriginalFeed(), PageMode.EDIT_PAGE);
                break;
            }
            case EMAIL_RESOURCE: {
                // Here extra is cast to Integer; EMAIL_RESOURCE_SHARE below unboxes it to int, so
                // a null extra there throws NullPointerException.
                shareEmailResource(decoratedFeed.getOriginalFeed(), (Integer) extra);
                break;
            }
            case EMAIL_RESOURCE_SHARE:
                onEmailResourceShareClick2(decoratedFeed.getOriginalFeed(), (int) extra);
                break;
            case TODO: {
                openTodo(extra);
                break;
            }
            case TODO_ACTIVITIES: {
                openTodoActivities(extra);
                break;
            }
            case ALL_PINNED_ITEMS: {
                onEmptyHook();
                break;
            }
            case NOTE:
                navigateToRecordingPage(decoratedFeed.getOriginalFeed());
                break;
            case CONTAINER_LONG:
                openContextMenuWith2FA(decoratedFeed, view);
                break;
            case BEGINNING_ADD_MEMBERS: {
                if (conversationDelegate != null) {
                    // Requires the fragment arguments to carry a wrapped UserBinderVO under
                    // "UserBinderVO".
                    UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
                    conversationDelegate.addTeamMembers(userBinderVO.toUserBinder().getInnerBinder());
                }
                break;
            }
            case BEGINNING_ADD_SERVICE:
                URL endpoint = null;
                try {
                    // The URL is a constant literal, so the catch only logs. If it ever ran,
                    // endpoint would still be null when passed to openURL.
                    endpoint = new URL("http://www.vendor.example");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                UIDevice.openURL(ApplicationDelegate.getContext(), endpoint);
                break;
            case BEGINNING_EMAIL_TO_BINDER: {
                if (mPresenter != null) {
                    mPresenter.requestBinderEmailAddress();
                }
                break;
            }
            case BEGINNING_EDIT: {
                editDescription((String) extra);
                break;
            }
            case PLAY_MEET_RECORDING: {
                String url = decoratedFeed.getOriginalFeed().getMeetRecordUrl();
                if (url != null) {
                    UIDevice.playVideo(ApplicationDelegate.getContext(), url);
                } else {
                    Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                }
                break;
            }
            // Null checks here log and break, so only the keyboard is hidden. Without a host join
            // listener, this case does nothing beyond that.
            case JOIN_MEET: {
                if (decoratedFeed == null) {
                    Log.e(TAG, "JOIN_MEET, feed is null");
                    break;
                }
                BinderFeed feed = decoratedFeed.getOriginalFeed();
                if (feed == null) {
                    Log.e(TAG, "JOIN_MEET, originalFeed is null");
                    break;
                }
                UserBinder meetFeed = feed.getMeet();
                if (chatController != null && chatController.getJoinMeetActionListener() != null) {
                    chatController.getJoinMeetActionListener()
                            .onAction(null, new MeetImpl(meetFeed));
                    // Returns instead of breaking, so the keyboard is not hidden after the host
                    // handles the join.
                    return;
                }
                break;
            }
            case CANCEL_UPLOADING:
                if (decoratedFeed != null) {
                    showCancelUploadDialog(decoratedFeed.getOriginalFeed());
                }
                break;
            case MXBUTTON:
                if (decoratedFeed != null) {
                    // The adapter puts the button's key, name, os and callback id into view tags 1
                    // to 4. The literal-first equals below lets a null key fall through without
                    // error.
                    Log.e(TAG, "MxButton:" + view.getTag(R.id.tag_key_1) + " -- " + view.getTag(R.id.tag_key_2));
                    String key = (String) view.getTag(R.id.tag_key_1);
                    String name = (String) view.getTag(R.id.tag_key_2);
                    String os = (String) view.getTag(R.id.tag_key_3);
                    String callbackId = (String) view.getTag(R.id.tag_key_4);
                    if ("bot_account_link".equals(key)) {
                        if (mPresenter != null) {
                            mPresenter.createWebAppToken(decoratedFeed.getOriginalFeed());
                        }
                    } else if ("bot_postback".equals(key)) {
                        if (mPresenter != null) {
                            mPresenter.botPostBack(decoratedFeed.getOriginalFeed(), os, name, callbackId, ApplicationDelegate.getInstance().getDomainUrl());
                        }
                    } else if ("callback".equals(key)) {
                    }
                }
                break;
            case SIGN: {
                SignatureFile signFile = decoratedFeed.getOriginalFeed().getOriginalSignatureFile();
                // A deleted signature file is not opened, and the keyboard hide is skipped.
                if (signFile.isDeleted()) {
                    return;
                }
                BinderObject binderFile = decoratedFeed.getOriginalFeed().getBinderObject();
                Navigator.navigateToViewSignAtFile(this.getContext(), binderFile, signFile, false);
                break;
            }
            case FLOW_ATTACHMENT: {
                openFlowReferenceFile(decoratedFeed.getOriginalFeed(), PageMode.NORMAL_PAGE);
                break;
            }
            case TODO_ATTACHMENT: {
                openTodoReferenceFile(decoratedFeed.getOriginalFeed(), PageMode.NORMAL_PAGE);
                break;
            }
            case FLOW_BASE_OBJECT_PAGE: {
                openFlowBaseObjectPage(decoratedFeed.getOriginalFeed(), PageMode.NORMAL_PAGE);
                break;
            }
            case SHOW_CONTACT_DETAILS: {
                BinderFile contactFile = decoratedFeed.getOriginalFeed().getFile();
                if (null != contactFile) {
                    Bundle args = new Bundle();
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom(contactFile);
                    args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                    UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, ContactFileDetailsFragment.class.getName(), args);
                }
                break;
            }
            case SAVE_CONTACT: {
                // For this type, tag_key_2 holds a VCard, not the button name it holds for
                // MXBUTTON. The tag meaning depends on the click type.
                VCard card = (VCard) view.getTag(R.id.tag_key_2);
                ContactFileUtil.saveContact(getActivity(), card);
                break;
            }
            case INITIATE_AUDIO_CALL: {
                BinderMember owner = decoratedFeed.getOriginalFeed().getMeet().getOwner();
                // A host listener takes precedence. Otherwise the call dialog is shown only when
                // the ACL allows starting a meet, and the click is silently ignored when it does
                // not.
                if (chatController != null && chatController.getOnMissedCallClickedListener() != null) {
                    chatController.getOnMissedCallClickedListener().onAction(view, new UserImpl(owner));
                } else {
                    if (MEPCoreManager.getInstance().getACLManager().canStartMeet()) {
                        showMissedCallDialog(owner);
                    }
                }
                break;
            }
            case FLOW:
                openFeedFlow(decoratedFeed, false);
                break;
            case FLOW_SHOW_KEYBOARD:
                openFeedFlow(decoratedFeed, true);
                break;
            default:
                break;
        }

        UIDevice.hideSoftKeyboard(getActivity(), messageInput);
    }

    @Override
    public void onPageRequestPublicViewUrlSuccess(BinderFile page, List<BinderPage> pages, String nameWithExtenstion, String url, String source) {
        if (null == mPresenter) {
            return;
        }
        // The presenter gets the first chance to handle the share. PageFeedShareHelper is a shared
        // singleton, so it is cleaned up before being rewired to this presenter and activity;
        // otherwise state from an earlier share would linger. The casts require the presenter to
        // implement PageElementsDataProvider.
        if (!mPresenter.handleShareResource(nameWithExtenstion, url, source)) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) mPresenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            BinderFileUtil.showShareOptions((PageElementsDataProvider) mPresenter, page, nameWithExtenstion);
        }
    }

    @Override
    public void onPageRequestPublicViewUrlFailed(int errorCode, String errorMsg) {
        if (null == mPresenter) {
            return;
        }
        // The toast appears only when the presenter does not handle the failure itself.
        if (!mPresenter.handleShareResourceFailed(errorCode, errorMsg)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void onResourceRequestPublicViewUrlSuccess(BinderFeed resource, String nameWithExtension, final String source, String url) {
        if (null == mPresenter) {
            return;
        }
        // Same pattern as the page share: presenter first, then the singleton helper is reset and
        // rewired. Its source is set from this feed's resource before the options are shown.
        if (!mPresenter.handleShareResource(nameWithExtension, source, url)) {
            PageFeedShareHelper.getInstance().cleanup();
            PageFeedShareHelper.getInstance().setDataProvider((PageElementsDataProvider) mPresenter);
            PageFeedShareHelper.getInstance().setAttachedActivity(getActivity());
            PageFeedShareHelper.getInstance().setSource(resource.getResource());
            PageFeedShareHelper.getInstance().showShareOptions(!resource.isMeetFeed(), false, nameWithExtension, 2);
        }
    }

    @Override
    public void onResourceRequestPublicViewUrlFailed(int errorCode, String errorMsg) {
        if (null == mPresenter) {
            return;
        }
        if (!mPresenter.handleShareResourceFailed(errorCode, errorMsg)) {
            UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void showBinderEmail(String emailAddress) {
        Bundle args = new Bundle();
        args.putString("binder_email", emailAddress);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), BinderEmailFragment.class.getName(), args);
    }

    public void onForwardTodo(BinderTodo todo) {
        if (todo == null || mPresenter == null) {
            return;
        }
        mPresenter.setForwardTodo(todo);

        Bundle args = new Bundle();
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 115);

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8), ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
    }

    public void editDescription(String oldDescription) {
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        // Any editor already showing under the same tag is removed in the same transaction, so at
        // most one description editor exists. Adding the transaction to the back stack makes Back
        // dismiss it.
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            fragTransaction.remove(prev);
        }

        fragTransaction.addToBackStack(null);
        BinderDescriptionEditorFragment edit = BinderDescriptionEditorFragment.newInstance(oldDescription);
        // The editor saves through this presenter, so a null presenter here leaves the editor with
        // no way to save.
        edit.setChatPresenter(mPresenter);
        edit.show(fragTransaction, "descriptionEditor");
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Dispatch is by dialog tag. Most delete dialogs carry objectId and itemId in their
        // arguments, and a bare BinderFeed holding only those two ids is built for the presenter.
        // The presenter must locate the real item by ids alone.
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deletePageFeed(feed);
            }
        } else if ("delete_flow_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteFlowAttachment(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteTodoAttachment(feed);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteFeed(feed, false);
                // Playback is compared against the rebuilt id-only feed. If the deleted message is
                // the one playing, the player is stopped after the delete request.
                if (voiceFeedHelper != null && voiceFeedHelper.isCurFeedPlaying(feed)) {
                    tryToStopMediaPlayer();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteFlowComment(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deletePageComment(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deleteTodoComment(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.deletePureTodo(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                mPresenter.cancelUploading(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (mPresenter != null) {
                // Unlike the other delete dialogs, this one carries a whole BinderFeedVO rather
                // than bare ids.
                BinderFeedVO feedVO = Parcels.unwrap(dialog.getArguments().getParcelable("BinderFeedVO"));
                mPresenter.deletePageComment(feedVO.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setId(itemId);
            if (mPresenter != null) {
                mPresenter.deleteSignatureFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            // The member to call is rebuilt from ids only. The call starts only after every
            // requested permission is granted. With no permission helper, or with any permission
            // refused, nothing happens.
            BinderMember contact = new BinderMember();
            contact.setObjectId(objectId);
            contact.setId(itemId);
            if (mPermissionHelper != null) {
                mPermissionHelper.checkAndRequestPermissions(getActivity(), 20190, new PermissionHelper.ResultListener() {
                    @Override
                    public void onAllPermissionsGranted(final int requestCode) {
                        if (mPresenter != null) {
                            mPresenter.initateVoiceCall(contact);
                        }
                    }
                });
            }
        }
    }

    public void startScheduledMeet(UserBinder meet) {
        // Refuses while any live meet is running, so a second meet is never started or joined over
        // it.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (meet != null && meet.isMeet()) {
            // A meet that has already started is joined; one that has not is started.
            if (meet.isMeetStarted()) {
                if (mPresenter != null) {
                    mPresenter.joinMeet(meet);
                }
            } else {
                if (mPresenter != null) {
                    mPresenter.startScheduledMeet(meet);
                }
            }
        } else {
            // A null argument or a binder that is not a meet only logs.
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

}
