package com.belrazo.binder.ui.chat;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.share.ShareMenuHelper;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener,
		View.OnFocusChangeListener, ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener,
        VoiceFeedHelper.OnVoiceCommentListener, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	private TextView titleView;
	private TextView subtitleView;
	private ImageView avatarView;
	private RelativeLayout inputContainer;
	private LinearLayout addPanelLayout;
	private BrandingImageButton sendButton;
	/**
	 * inputMode starts at 2. startEditingComment reveals the send-message views only when it is 0.
	 */
	private int inputMode = 2;
	private View emptyStateView2;
	BrandingImageButton addButton;
	private EmojiconAutoMentionedTextView messageInput;
	ListView chatListView;
	/**
	 * Download source: either pendingFeed (a whole feed) or selectedFile/selectedPage (one
	 * reference entry).
	 */
	DecoratedFeed pendingFeed = null;
    BinderFile selectedFile = null;
    BinderPage selectedPage = null;
	/**
	 * Set while an existing comment is being edited, together with the text loaded into the input.
	 */
	private BinderFeed editingFeed = null;
	private String editingText = null;
    ChatAdapter chatAdapter;
	private ImageButton voiceButton;
	private MentionedPeopleAdapter mentionAdapter;
    private VoiceFeedHelper voiceFeedHelper;

    private void handleContextItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The context-menu position may no longer match the adapter if the list changed after the
        // menu opened, so an out-of-range position is logged and dropped before getItemAtPosition
        // is called.
        if (info.position < 0 || info.position >= chatAdapter.getCount()) {
            Log.i("chat_fragment", "java.lang.IndexOutOfBoundsException  return");
            return; // 过滤后的列表越界
        }
        DecoratedFeed feed = (DecoratedFeed) chatListView.getItemAtPosition(info.position);
        if (feed == null)
			return;
        BinderFeed orgFeed = feed.getOriginalFeed();
		switch (item.getItemId()) {
			case 100:
				// Feed type 7 copies the feed's web page URL. Other feeds copy the comment with
				// its markup reduced by getNormalComment.
				if (feed.getFeedType() == 7) {
					String url = BinderFeedUtil.getWebPageURLWithFeedObject(orgFeed);
					ClipboardUtil.copyToClipboard(getActivity(), url);
				} else {
					String comment = BinderCommentUtil.getNormalComment(BinderFeedUtil.getComment(orgFeed));
					ClipboardUtil.copyToClipboard(getActivity(), comment);
				}
				break;
			case 101:
				// When enable_show_delete_message is on, every delete goes through a confirmation
				// dialog. Otherwise a comment with replies still asks first, and one without
				// replies is deleted at once.
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteMessageDialog(orgFeed);
				} else {
					if (BinderFeedUtil.getRepliesCommentCount(orgFeed) > 0) {
						showDeleteCommentDialog(orgFeed);
					} else {
						if (mPresenter != null) {
							mPresenter.deleteFeed(orgFeed, false);
						}
					}
				}
				break;
			case 102:
				openFeedFlow(feed, true);
				break;
			case 103:
				BinderComment comment = orgFeed.getBinderComment();
				if (comment == null)
					break;
				String richText;
				// Rich text is forwarded when present, with plain text as the fallback. The
				// current binder is hidden as a target.
				if (!TextUtils.isEmpty(comment.getRichText())) {
					richText = comment.getRichText();
				} else {
					richText = comment.getText();
				}
				Bundle args = new Bundle();
				args.putBoolean("show_create_binder", Flaggr.getInstance().isEnabled(R.bool.enable_create_binder));
				args.putBoolean("show_current_binder", false);
				args.putString("data", richText);
				args.putInt("action_id", 114);
				UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(8),
						ForwardBinderFragment.class.getName(), args,
						"forward_binder_fragment");
				break;
			case 104:
				comment = orgFeed.getBinderComment();
				if (comment != null) {
					String content = comment.getText();
					if (!TextUtils.isEmpty(content) && mPresenter != null)
						mPresenter.createTodo(content, null, MentionedPeopleUtil.getMentionedUserIds(content, mentionAdapter.getOriginalValues()));
				}
				break;
			case 105:
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteMessageDialog(orgFeed);
				} else {
					if (orgFeed != null && mPresenter != null) {
						mPresenter.deleteFeed(orgFeed, false);
					}
                    // Playback is stopped only on the direct-delete path, and only if this feed is
                    // the one playing. The dialog path leaves the player running.
                    if (voiceFeedHelper != null && voiceFeedHelper.isCurFeedPlaying(feed)) {
						tryToStopMediaPlayer();
					}
				}
				break;
			case 119:
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteReplyDialog(orgFeed, "delete_chat_reply_dlg");
				} else {
					if (orgFeed != null && mPresenter != null) {
						mPresenter.deleteFlowComment(orgFeed);
					}
				}
				break;
			case 124:
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteReplyDialog(orgFeed, "delete_page_reply_dlg");
				} else {
					if (orgFeed != null && mPresenter != null) {
						mPresenter.deletePageComment(orgFeed);
					}
				}
				break;
			case 126:
				if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
					showDeleteReplyDialog(orgFeed, "delete_todo_reply_dlg");
				} else {
					if (orgFeed != null && mPresenter != null) {
						mPresenter.deleteTodoComment(orgFeed);
					}
				}
				break;
            case 106:
				BinderTodo todo = orgFeed != null ? orgFeed.getTodo() : null;
				if (todo != null) {
					String todoName = todo.getName();
					ClipboardUtil.copyToClipboard(getActivity(), todoName);
				}
				break;
            case 107:
				todo = orgFeed != null ? orgFeed.getTodo() : null;
				if (todo != null) {
					onForwardTodo(todo);
				}
				break;
			case 108:
				showDeleteTodoDialog(orgFeed, "delete_todo_dlg");
				break;
			case 137:
				showDeleteTodoDialog(orgFeed, "delete_pure_todo_dlg");
				break;
			case 112:
				if (mPresenter != null) {
					mPresenter.setFlowBookmark(orgFeed.getFlow(), true);
				}
				break;
			case 116:
				if (mPresenter != null) {
					mPresenter.setFlowBookmark(orgFeed.getFlow(), false);
				}
				break;
			case 111:
				startEditingComment(feed, orgFeed.getBinderComment());
				break;
			case 125:
				startEditingComment(feed, orgFeed.getTodoComment());
				break;
			case 121:
				startEditingComment(feed, BinderFeedUtil.getComment(orgFeed));
				break;
			case 122:
				startEditingComment(feed, orgFeed.getPositionComment());
				break;
			case 123:
				startEditingComment(feed, orgFeed.getPageComment());
				break;
            case 115:
				BinderPageUtil.onCopyAddress(orgFeed.getFirstPage());
				break;
			case 110:
				if (orgFeed != null) {
					toggleFavorite(orgFeed);
				}
				break;
			case 114:
				// Download source is the whole feed here, so any earlier file or page selection is
				// cleared first.
				pendingFeed = feed;
				selectedFile = null;
				selectedPage = null;
				onDownloadRes();
				break;
			case 117:
				List<BinderFile> fileInfos = new ArrayList<>();
				// With no pages, the file comes from the resource, or all files are used if there
				// is no resource. With pages, only the first page's file is listed. The page list
				// is passed on either way, even if empty.
				List<BinderPage> pages = orgFeed.getPages();
				if (CollectionUtil.isEmpty(pages)) {
					BinderResource res = orgFeed.getResource();
					if (res != null) {
						fileInfos.add(res.getFile());
					} else {
						fileInfos.addAll(orgFeed.getFiles());
					}
				} else {
					fileInfos.add(pages.get(0).getFile());
				}
				showCopyMoveDialog(orgFeed, fileInfos, pages);
				break;
			case 113:
				if (feed.getFeedType() == 9) {
					UserBinder meet = orgFeed.getMeet();
                    // Type 804 on a meet feed asks the presenter for a recording URL by sequence.
                    // Other meet feeds share the meet URL as plain text, and only when it is
                    // non-empty.
                    if (feed.getOriginalFeed().getType() == 804) {
                        String recordingNumber = feed.getOriginalFeed().getMeetRecordSequence();
                        mPresenter.fetchMeetRecordUrlForShare(feed.getOriginalFeed(), meet, recordingNumber);
                    } else {
                        if (meet != null) {
                            String url = meet.getMeetUrl();
                            if (!TextUtils.isEmpty(url)) {
                                ShareMenuHelper.sharePlainText(url);
                            }
                        }
                    }
				} else if (feed.isFileFeed()) {
					fetchPublicViewUrlForShare2(orgFeed, orgFeed.getResource());
				} else {
					BinderFile file = feed.getOriginalFeed().getFile();
					requestShareFileUrl(file);
				}
				break;
			case 118:
				onEditMeetClick(orgFeed);
				break;
			case 138:
				openTodo(orgFeed.getTodo());
				break;
			case 134:
				showAddToDoDialog(orgFeed);
				break;
			case 135:
				showDeleteSignFileDialog(orgFeed);
				break;
			case 139:
				handleFeedAction(orgFeed);
				break;
			case 136:
				showDeleteFileDialog(orgFeed, "delete_pages_dlg");
				break;
			case 120:
				showDeleteFileDialog(orgFeed, "delete_flow_attachment_dlg");
				break;
			case 127:
				showDeleteFileDialog(orgFeed, "delete_todo_attachment_dlg");
				break;
			case 128:
				List<EntityBase> todoResFiles = (List<EntityBase>) (List) orgFeed.getTodoReference().getFiles();
				List<BinderFile> todoBinderFiles = new ArrayList<>();
				List<BinderPage> todoBinderPages = new ArrayList<>();
				// Reference entries are split into files and pages. The continue stops a file from
				// also being tested as a page, and entries of any other type are dropped.
				for (EntityBase entity : todoResFiles) {
					if (entity instanceof BinderFile) {
						todoBinderFiles.add((BinderFile) entity);
						continue;
					}
					if (entity instanceof BinderPage) {
						todoBinderPages.add((BinderPage) entity);
					}
				}
				showCopyMoveDialog(orgFeed, todoBinderFiles, todoBinderPages);
				break;
			case 129:
				// Same split as the to-do case above, but over the flow reference.
				List<EntityBase> flowResFiles = (List<EntityBase>) (List) orgFeed.getFlowReference().getFiles();
				List<BinderFile> flowBinderFiles = new ArrayList<>();
				List<BinderPage> flowBinderPages = new ArrayList<>();
				for (EntityBase entity : flowResFiles) {
					if (entity instanceof BinderFile) {
						flowBinderFiles.add((BinderFile) entity);
						continue;
					}
					if (entity instanceof BinderPage) {
						flowBinderPages.add((BinderPage) entity);
					}
				}
				showCopyMoveDialog(orgFeed, flowBinderFiles, flowBinderPages);
				break;
			case 130:
				List<EntityBase> fileResFiles = (List<EntityBase>) (List) orgFeed.getTodoReference().getFiles();
				List<BinderFile> todoLinkBinderFiles = new ArrayList<>();
				for (EntityBase entity : fileResFiles) {
					if (entity instanceof BinderFile) {
						todoLinkBinderFiles.add((BinderFile) entity);
					}
				}
				BinderFile file = todoLinkBinderFiles.get(0);
				requestShareFileUrl(file);
				break;
			case 131:
				List<EntityBase> flowResLinkFiles = (List<EntityBase>) (List) orgFeed.getFlowReference().getFiles();
				List<BinderFile> flowLinkBinderFiles = new ArrayList<>();
				for (EntityBase entity : flowResLinkFiles) {
					if (entity instanceof BinderFile) {
						flowLinkBinderFiles.add((BinderFile) entity);
					}
				}
				BinderFile linkFile = flowLinkBinderFiles.get(0);
				requestShareFileUrl(linkFile);
				break;
			case 132:
				// For a to-do reference download, the first file wins over the first page.
				// pendingFeed is cleared so the download does not use a feed set earlier.
				todoResFiles = (List<EntityBase>) (List) orgFeed.getTodoReference().getFiles();
				todoBinderFiles = new ArrayList<>();
				todoBinderPages = new ArrayList<>();
				for (EntityBase entity : todoResFiles) {
					if (entity instanceof BinderFile) {
						todoBinderFiles.add((BinderFile) entity);
						continue;
					}
					if (entity instanceof BinderPage) {
						todoBinderPages.add((BinderPage) entity);
					}
				}

				if (!todoBinderFiles.isEmpty()) {
					selectedFile = todoBinderFiles.get(0);
				} else if (!todoBinderPages.isEmpty()) {
					selectedPage = todoBinderPages.get(0);
				}
				pendingFeed = null;
				onDownloadRes();
				break;
			case 133:
				// Same selection as the to-do reference case: first file before first page, and no
				// pending feed.
				flowResFiles = (List<EntityBase>) (List) orgFeed.getFlowReference().getFiles();
				flowBinderFiles = new ArrayList<>();
				flowBinderPages = new ArrayList<>();
				for (EntityBase entity : flowResFiles) {
					if (entity instanceof BinderFile) {
						flowBinderFiles.add((BinderFile) entity);
						continue;
					}
					if (entity instanceof BinderPage) {
						flowBinderPages.add((BinderPage) entity);
					}
				}

				if (!flowBinderFiles.isEmpty()) {
					selectedFile = flowBinderFiles.get(0);
				} else if (!flowBinderPages.isEmpty()) {
					selectedPage = flowBinderPages.get(0);
				}
				pendingFeed = null;
				onDownloadRes();
				break;
			default:
				break;
		}
	}

	/**
	 * Starts an edit of an existing comment. editingFeed is set and the input is shown even when
	 * the comment or input view is missing. The early return only skips filling in the text.
	 */
	private void startEditingComment(DecoratedFeed feed, BinderComment comment) {
		resetInput();
        BinderFeed orgFeed = feed.getOriginalFeed();
		editingFeed = orgFeed;

        // In mode 0 the send-message views are hidden, so they are shown before the input is used.
        if (inputMode == 0)
            showSendMessageViews();

        showSoftKeyboardAndEnableVoice(true);

        if (orgFeed == null || messageInput == null || comment == null) {
			return;
		}

        editingText = BinderCommentUtil.getComment(comment);
        updateInputVisibility(true);
		messageInput.setText(editingText);
        // The cursor goes to the end of the loaded text so typing continues it.
        messageInput.setSelection(editingText.length());
        // Focus and the soft keyboard are requested 200 ms later, after the text and visibility
        // changes above have run.
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
            }
        }, 200);
	}

	private void insertMention(BinderFeed orgFeed) {
		if (messageInput == null || orgFeed == null || TextUtils.isEmpty(BinderFeedUtil.getActorName(orgFeed))) {
			return;
		}
        resetInput();
		String text = messageInput.getText().toString();
		String mention = String.format("@%s", BinderFeedUtil.getActorName(orgFeed).trim());
		int selectionStart = messageInput.getSelectionStart();
		Editable editable = messageInput.getText();
		// A leading space is added only when the cursor is past the start. For actor "Ann", at
		// position 5 this inserts " @Ann ", and at position 0 it inserts "@Ann ". The trailing
		// space ends the mention either way.
		editable.insert(selectionStart, selectionStart > 0 ? String.format(" %s ", mention) : String.format("%s ", mention));
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                UIDevice.showSoftKeyboard(messageInput.getContext(), messageInput);
            }
        }, 200);
	}

	private void toggleFavorite(BinderFeed feed) {
		if (mPresenter != null) {
			mPresenter.setFavorite(feed, !feed.isFavorite());
		}
	}

	/**
	 * Only original feed types 200, 201 and 606 need a second-factor check before their menu
	 * opens.
	 */
	private boolean isFeedRequiring2FA(DecoratedFeed feed) {
		int type = feed.getOriginalFeedType();
		return type == 200
				|| type == 201
				|| type == 606;
	}

	/**
	 * Opens the context menu, gated by the chat controller's 2FA listener when one is registered
	 * for this binder. With no feed, no controller, no listener or a type that needs no check, the
	 * menu opens at once.
	 */
	private void openContextMenuWith2FA(DecoratedFeed feed, View view) {
		Log.i("chat_fragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, view);
		if (feed == null) {
			getActivity().openContextMenu(view);
			return;
		}
		String binderId = feed.getOriginalFeed().getBinderId();
		ChatControllerImpl chatController = (ChatControllerImpl)
				ActionListenerManager.getInstance().getObject(binderId, "ChatController");
		if (chatController == null || chatController.get2FAActionListener() == null || !isFeedRequiring2FA(feed)) {
			Log.i("chat_fragment", "check2FABeforeShowContextMenu: No 2FA required");
			getActivity().openContextMenu(view);
			return;
		}

		chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
			@Override
			public void onCompleted(Boolean result) {
				Log.i("chat_fragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", result);
				// The menu opens only when the check reports true. A false result or an error
				// leaves it closed.
				if (result) {
					getActivity().openContextMenu(view);
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				Log.e("chat_fragment", "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
			}
		});
	}

	/**
	 * The fragment receives the button clicks itself. The extras carry objectId and itemId so the
	 * click handler can find the to-do, and the tag tells the handler which delete this was.
	 */
	private void showDeleteTodoDialog(BinderFeed feed, String tag) {
		if (feed == null)
			return;

		AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
		String title = ApplicationDelegate.getString(R.string.Confirm);
		String msg = ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_to_do_item);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.Delete, this);
		builder.setNegativeButton(R.string.Cancel, this);
		Bundle data = new Bundle();
		data.putString("objectId", feed.getObjectId());
		data.putString("itemId", feed.getId());
		builder.setExtras(data);
		super.showDialog(builder.create(), tag);
	}

	/**
	 * Reached from the delete action when the comment has replies. The fixed tag
	 * delete_chat_message_dlg identifies this dialog in the click handler.
	 */
	private void showDeleteCommentDialog(BinderFeed feed) {
		if (feed == null)
			return;

		AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
		String title = ApplicationDelegate.getString(R.string.Delete_Item_);
		String msg = ApplicationDelegate.getString(R.string.confirm_delete_position_comment);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.Delete, this);
		builder.setNegativeButton(R.string.Cancel, this);
		Bundle data = new Bundle();
		data.putString("objectId", feed.getObjectId());
		data.putString("itemId", feed.getId());
		builder.setExtras(data);
		super.showDialog(builder.create(), "delete_chat_message_dlg");
	}
}
