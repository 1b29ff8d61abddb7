package com.belrazo.binder.ui.chat;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.emoji.EmojiconGridFragment;
import com.belrazo.binder.ui.emoji.EmojiconsFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.util.BinderCapabilityHelper;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderReferenceUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;

public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.ChatListViewAdapterNotification, View.OnTouchListener, VoiceFeedHelper.OnVoiceCommentListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private RelativeLayout inputContainer;
    ListView chatListView;
    private boolean contextMenuDisabled;
    private ChatConfig chatConfig;
    /**
     * Builds the long-press menu for one chat row. Every early return leaves the menu empty, or
     * holding only what super added, and then no menu items come from this listener.
     */
    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // This check runs before the super call, so a disabled menu gets nothing added at all.
            if (contextMenuDisabled) {
                return;
            }
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);

            // The cast assumes this listener is registered on an AdapterView such as chatListView.
            // Any other view would throw ClassCastException here.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            DecoratedFeed decoratedFeed = (DecoratedFeed) chatListView.getItemAtPosition(info.position);
            // A row with no DecoratedFeed keeps only the items super added.
            if (decoratedFeed == null) {
                return;
            }

            // feedType is the decorated row type, and feedSubType is the raw type of the original
            // feed. Branches below test both.
            int feedType = decoratedFeed.getFeedType();
            BinderFeed feed = decoratedFeed.getOriginalFeed();
            int feedSubType = feed.getType();
            BinderFlow flow = feed.getFlow();
            // A feed without a flow counts as not bookmarked, and Reply/Bookmark are skipped
            // wherever they are guarded by a flow check.
            boolean isBookmarked = flow != null && flow.isBookmarked();
            boolean isFavorite = feed.isFavorite();
            BinderCapabilityHelper capabilityHelper =
                    new BinderCapabilityHelper(feed.getBinderObject(), mPresenter.ownerHasDelegate());

            // Check edit and delete expire time here
            boolean isCommentEditTimeValid = BinderFeedUtil.isEditOrDeleteTimeValid(feed,
                    BinderUtil.getCommentEditExpireTime(chatConfig));
            // All three windows are computed up front, even though each branch uses only some of
            // them.
            boolean isCommentDeleteTimeValid = BinderFeedUtil.isEditOrDeleteTimeValid(feed,
                    BinderUtil.getCommentDeleteExpireTime(chatConfig));
            boolean isFileDeleteTimeValid = BinderFeedUtil.isEditOrDeleteTimeValid(feed,
                    BinderUtil.getFileDeleteExpireTime(chatConfig));

            boolean enableMenuForTAMsg = Flaggr.getInstance().isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
            // A non-null chatConfig overrides the flag completely, including turning the menu off
            // when the flag is on.
            if (chatConfig != null) {
                enableMenuForTAMsg = chatConfig.isMessageFeedMenuEnabled();
            }

            // Types 1 and 0 produce no items when message menus are disabled.
            if (feedType == 1) {
                if (!enableMenuForTAMsg) {
                    return;
                }

                if (flow != null) {
                    if (capabilityHelper.canReplyComment()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }

                    if (capabilityHelper.canBookmark()) {
                        if (isBookmarked) {
                            menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                        } else {
                            menu.add(1, 112, 0, getString(R.string.Bookmark));
                        }
                    }
                }
                if (capabilityHelper.canFavorite()) {
                    // Favorite (110) and bookmark (112/116) use the same labels and can both be
                    // added for one row. Only the item id tells them apart.
                    menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                }
                if (capabilityHelper.canForwardMessage()) {
                    menu.add(1, 103, 0, getString(R.string.Copy_to));
                }
                menu.add(1, 100, 0, getString(R.string.Copy));

                if (isCommentEditTimeValid && BinderFeedUtil.canEdit(feed)
                        && capabilityHelper.canEdit()) {
                    // Each branch uses its own Edit id (111 here; 121, 122, 123, 125 and 118
                    // elsewhere) and its own Delete id. Keep ids distinct per branch so the chosen
                    // item still shows which kind of feed it came from.
                    menu.add(1, 111, 0, getString(R.string.Edit));
                }

                if (capabilityHelper.canAddTodo()) {
                    menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
                }
                if (isCommentDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete()) {
                    // Only the label changes with the recall flag. The item id stays 101 either
                    // way, so Recall and Delete reach the same selection path.
                    menu.add(1, 101, 0, (Flaggr.getInstance().isEnabled(R.bool.enable_recall))
                            ? getString(R.string.Recall) : getString(R.string.Delete));
                }
            } else if (feedType == 0) {
                if (!enableMenuForTAMsg) {
                    return;
                }
                if (flow != null) {
                    if (capabilityHelper.canReplyComment()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }

                    if (capabilityHelper.canBookmark()) {
                        if (isBookmarked) {
                            menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                        } else {
                            menu.add(1, 112, 0, getString(R.string.Bookmark));
                        }
                    }
                }
                if (capabilityHelper.canFavorite()) {
                    menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                }

                if (isCommentDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete()) {
                    menu.add(1, 105, 0, (Flaggr.getInstance().isEnabled(R.bool.enable_recall))
                            ? getString(R.string.Recall) : getString(R.string.Delete));
                }
            } else if (feedType == 24) {
                boolean isAudioComment = BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed));
                // Only subtype 102, and subtype 260 when not deleted, add items. Any other subtype
                // leaves the menu with only what super added.
                if (feedSubType == 102) {
                    // Subtype 102 also needs a base object type other than 80 before Favorite is
                    // offered.
                    if (capabilityHelper.canFavorite() && flow.getBaseObjectType() != 80) {
                        menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                    }
                    // Audio comments never get Copy or Edit, but they can still get Delete.
                    if (!isAudioComment) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }

                    if (!isAudioComment
                            && isCommentEditTimeValid
                            && BinderFeedUtil.canEdit(feed)
                            && capabilityHelper.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }

                    if (isCommentDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete()) {
                        menu.add(1, 119, 0, getString(R.string.Delete));
                    }
                } else if (feedSubType == 260 && !decoratedFeed.isDeleted()) {
                    if (capabilityHelper.canFavorite()) {
                        menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                    }
                    if (!isAudioComment) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }

                    if (!isAudioComment
                            && isCommentEditTimeValid
                            && BinderFeedUtil.canEdit(feed)
                            && capabilityHelper.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }

                    if (isCommentDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete()) {
                        menu.add(1, 119, 0, getString(R.string.Delete));
                    }
                }
            } else if (feedType == 11) {
                // A deleted to-do feed, or one with no to-do object, gets no items.
                if (decoratedFeed.isDeleted()) {
                    return;
                }

                BinderTodo todo = feed.getTodo();
                if (todo == null) {
                    return;
                }

                if (capabilityHelper.canReply()) {
                    menu.add(1, 138, 0, getString(R.string.Reply));
                }

                // Favorite is offered only for subtypes 600 and 601.
                if ((feedSubType == 600 || feedSubType == 601) && capabilityHelper.canFavorite()) {
                    menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                }

                // A completed to-do loses Copy to and Delete, but keeps Reply and Favorite.
                if (!todo.isCompleted()) {
                    if (capabilityHelper.canCopyTo()) {
                        menu.add(1, 107, 0, getString(R.string.Copy_to));
                    }

                    if (capabilityHelper.canDelete()) {
                        menu.add(1, 108, 0, getString(R.string.Delete));
                    }
                }
            } else if (feedType != 8 && feedType != 5 && feedType != 10 && feedType != 7 && feedType != 12
                    && feedType != 28) {
                // Once a meeting is deleted, it gets no items.
                if (feedType == 9) {
                    // Meeting
                    if (feed.isMeetDeleted()) {
                        return;
                    }
                    if (flow != null) {
                        if (capabilityHelper.canReply()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                    }
                    if (capabilityHelper.canShareMeet()) {
                        menu.add(1, 113, 0, getString(R.string.Share));
                    }

                    if (BinderUtil.canEditMeet(feed.getMeet()) && capabilityHelper.canEdit()) {
                        menu.add(1, 118, 0, getString(R.string.Edit));
                    }
                } else if (feedType == 22) {
                    int signatureStatus;
                    SignatureFile signatureFile = feed.getSignatureFile();
                    // A signature feed without a signature file gets no items.
                    if (signatureFile == null) {
                        return;
                    }
                    signatureStatus = signatureFile.getSignStatus();

                    // Status 40 can never pass the test below, so Reply is added at most once for
                    // a signature feed.
                    if (signatureStatus == 40 && flow != null) {
                        if (capabilityHelper.canReplySignature()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                    }

                    // Java binds && tighter than ||, so this reads as status 0, or status 20, or
                    // (status 30 and self-signed). Statuses 0 and 20 qualify whatever
                    // isSelfSigned() returns.
                    if (signatureStatus == 0
                            || signatureStatus == 20
                            || signatureStatus == 30 && feed.isSelfSigned()) {

                        if (flow != null) {
                            if (capabilityHelper.canReplySignature()) {
                                menu.add(1, 102, 0, getString(R.string.Reply));
                            }

                            if (capabilityHelper.canBookmark()) {
                                if (isBookmarked) {
                                    menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                                } else {
                                    menu.add(1, 112, 0, getString(R.string.Bookmark));
                                }
                            }
                        }
                        // Status 0 can get Reply, Bookmark and Delete, but never Favorite.
                        if (signatureStatus != 0 && capabilityHelper.canFavorite()) {
                            menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                        }
                        if (BinderFileUtil.canDeleteSignature(feed.getOriginalSignatureFile())
                                && capabilityHelper.canDeleteSignature()
                                && isFileDeleteTimeValid) {
                            menu.add(1, 135, 0, getString(R.string.Delete));
                        }
                    }
                } else if (feedType == 15) {
                    if (capabilityHelper.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                    if (capabilityHelper.canFavorite()) {
                        menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                    }
                    if (flow != null && !BinderCommentUtil.isAudioComment((BinderComment) flow.getBaseObject())
                            && BinderFeedUtil.canEdit(feed)
                            && capabilityHelper.canEdit()
                            && isCommentEditTimeValid) {
                        menu.add(1, 122, 0, getString(R.string.Edit));
                    }

                    if (BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete() && isCommentDeleteTimeValid) {
                        menu.add(1, 134, 0, getString(R.string.Delete));
                    }
                } else if (feedType == 2) {
                    if (!decoratedFeed.isDeleted()) {
                        boolean isAudioComment = BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed));
                        if (capabilityHelper.canFavorite()) {
                            menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                        }
                        if (!isAudioComment) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }
                        if (!isAudioComment && BinderFeedUtil.canEdit(feed) && capabilityHelper.canEdit()
                                && isCommentEditTimeValid) {
                            menu.add(1, 123, 0, getString(R.string.Edit));
                        }
                        if (BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete() && isCommentDeleteTimeValid) {
                            menu.add(1, 124, 0, getString(R.string.Delete));
                        }
                    }
                } else if (feedType == 25) {
                    // A deleted row of this type gets no items.
                    if (decoratedFeed.isDeleted()) {
                        return;
                    }
                    if (capabilityHelper.canFavorite()) {
                        menu.add(1, 110, 0, decoratedFeed.getOriginalFeed().isFavorite()
                                ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                    }
                    // Subtype 605 is handled like a comment. Every other subtype goes through the
                    // to-do reference, which returns with no items once that reference is deleted.
                    if (feed.getType() == 605) {
                        boolean isAudioComment = BinderCommentUtil.isAudioComment(BinderFeedUtil.getComment(feed));
                        if (!isAudioComment) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }
                        if (!isAudioComment && BinderFeedUtil.canEdit(feed) && capabilityHelper.canEdit()
                                && isCommentEditTimeValid) {
                            menu.add(1, 125, 0, getString(R.string.Edit));
                        }
                        if (BinderFeedUtil.canDelete(feed) && capabilityHelper.canDelete() && isCommentDeleteTimeValid) {
                            menu.add(1, 126, 0, getString(R.string.Delete));
                        }
                    } else {
                        BinderReference todoReference = feed.getTodoReference();
                        if (todoReference.isDeleted()) {
                            return;
                        }
                        if (capabilityHelper.canCopyTo()) {
                            menu.add(1, 128, 0, getString(R.string.Copy_to));
                        }
                        if (capabilityHelper.canShare()) {
                            menu.add(1, 130, 0, getString(R.string.Share));
                        }

                        if (BinderReferenceUtil.canSaveToAlbum(todoReference) && capabilityHelper.canDownload()) {
                            menu.add(1, 132, 0, getString(R.string.Download));
                        }

                        // Deleting the reference needs the owning to-do still open and the file
                        // delete window still valid.
                        if (!feed.getTodo().isCompleted() && isFileDeleteTimeValid &&
                                BinderReferenceUtil.canDelete(todoReference)
                                && capabilityHelper.canDelete()) {
                            menu.add(1, 127, 0, getString(R.string.Delete));
                        }
                    }
                } else if (feedType == 29 || feedType == 31) {
                    if (capabilityHelper.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                }
            } else {
                // In this branch, only server feeds get a menu.
                if (!feed.isServerFeed()) {
                    return;
                }
                // Reply and Bookmark need a flow and a finished conversion. The items after this
                // block don't depend on either.
                if (!decoratedFeed.isResourceConverting() && flow != null) {
                    boolean isNonPreviewFile = feed.getFirstPage() == null;
                    Log.d("chat_fragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}",
                            new Object[]{feedType, isNonPreviewFile});
                    // A file with no first page gets Reply only when the non-preview flag is
                    // enabled.
                    if ((Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file) || !isNonPreviewFile)
                            && capabilityHelper.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }

                    if (capabilityHelper.canBookmark()) {
                        if (isBookmarked) {
                            menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                        } else {
                            menu.add(1, 112, 0, getString(R.string.Bookmark));
                        }
                    }
                }
                if (capabilityHelper.canFavorite()) {
                    menu.add(1, 110, 0, isFavorite ? getString(R.string.Remove_bookmark) : getString(R.string.Bookmark));
                }
                BinderPage page = null;
                // Only the first page is checked. An empty page list leaves page null, and that
                // null is what canCopyAddress receives.
                if (feed.getPages().size() > 0) {
                    page = (BinderPage) feed.getPages().get(0);
                }
                // Copy address and Download below test the same canCopyAddress(page), so a row
                // never gets both.
                if (BinderPageUtil.canCopyAddress(page) && capabilityHelper.canCopyAddress()) {
                    menu.add(1, 115, 0, getString(R.string.copy_address));
                }
                // Of the types that reach this branch, only 7 gets Copy.
                if (feedType == 7) {
                    menu.add(1, 100, 0, getString(R.string.Copy));
                }
                if (capabilityHelper.canCopyTo()) {
                    menu.add(1, 117, 0, getString(R.string.Copy_to));
                }
                if (capabilityHelper.canShare()) {
                    menu.add(1, 113, 0, getString(R.string.Share));
                }
                if (capabilityHelper.canAddTodo()) {
                    menu.add(1, 139, 0, getString(R.string.Add_a_To_Do));
                }
                if (!BinderPageUtil.canCopyAddress(page) && capabilityHelper.canDownload()) {
                    menu.add(1, 114, 0, getString(R.string.Download));
                }
                if (isFileDeleteTimeValid && BinderFeedUtil.canDelete(feed) && capabilityHelper.canDeleteFile()) {
                    menu.add(1, 136, 0, getString(R.string.Delete));
                }
            }
        }
    };
    private DecoratedFeed recordingFeed;
    private boolean holdToTalkActive;
    private boolean isRecordingLocked = false;
    private boolean isTapPending = false;
    private TextView newMessageBadgeText;
    LinearLayout inputLayout;
    private TextView statusText;
    private LinearLayout inputContainer2;
    private LinearLayout attachmentLayout;
    private RelativeLayout attachmentPanel;
    ChatAdapter chatAdapter;
    private View chatControlLayout;
    private boolean editing;
    private boolean hasMoreHistory = false;
    private SwipeRefreshLayout swipeRefreshLayout;
}
