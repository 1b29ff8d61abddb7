/*
 * Decides which actions the current user may take on one binder's content. Each check combines
 * four sources: binder facts read once in the constructor (write access, social user, anonymous
 * binder, owner or delegate role), ACL permissions, Flaggr feature flags, and the chat
 * configuration registered for the binder. The binder facts are fixed for the life of the
 * instance, while ACL and flag values are read on every call. When no chat controller is
 * registered, none of the chat-config checks restrict anything.
 */
package com.belrazo.binder.ui.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.common.framework.R;
import com.belrazo.core.ACLManager;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

public final class BinderCapabilityHelper {
    private final ACLManager aclManager;
    private final ChatConfigChecker chatConfigChecker;
    /**
     * When false, the role-gated actions skip the owner or delegate test.
     */
    private final boolean roleCheckRequired;

    private final BinderObject binder;
    private final boolean writable;
    /**
     * Set to true when roleCheckRequired is false, so the role clause passes either way.
     */
    private final boolean isOwnerOrDelegate;
    private final boolean socialUser;
    private final boolean anonymous;

    public BinderCapabilityHelper(@NonNull BinderObject binder, boolean roleCheckRequired) {
        this.binder = binder;
        this.roleCheckRequired = roleCheckRequired;

        aclManager = MEPCoreManager.getInstance().getACLManager();

        // Finds the chat controller registered under this binder's object id with the key
        // "ChatController". A null result leaves the config null.
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager
                .getInstance()
                .getObject(binder.getObjectId(), "ChatController");
        ChatConfig chatConfig = chatController != null ? chatController.getChatConfig() : null;
        // A null config makes every ChatConfigChecker check return true.
        chatConfigChecker = new ChatConfigChecker(chatConfig);

        writable = binder.canWrite();
        socialUser = BinderUtil.hasSocialUser(binder);
        anonymous = binder.isAnonymousBinder();

        if (roleCheckRequired) {
            // Prefers the user's membership in the binder and falls back to their team membership
            // when they are not a direct member.
            BinderMember binderMember = binder.getMyselfInBinder();
            if (binderMember != null) {
                this.isOwnerOrDelegate = binderMember.isDelegate() || binderMember.isOwner();
            } else {
                BinderMember teamMember = binder.getMyselfInTeam();
                this.isOwnerOrDelegate = teamMember.isDelegate() || teamMember.isOwner();
            }
        } else {
            isOwnerOrDelegate = true;
        }
    }

    /**
     * A to-do needs write access, a non-social user, the ACL to-do permission and the enable_todo
     * flag.
     */
    public boolean canAddTodo() {
        return writable && !socialUser && aclManager.showToDo()
                && Flaggr.getInstance().isEnabled(R.bool.enable_todo);
    }

    public boolean canBookmark() {
        return Flaggr.getInstance().isEnabled(R.bool.enable_bookmark);
    }

    public boolean canCopyAddress() {
        return !socialUser;
    }

    public boolean canCopyTo() {
        return !socialUser && aclManager.canShareInternally();
    }

    public boolean canForwardMessage() {
        return !socialUser && aclManager.canSendChatMessage()
                && chatConfigChecker.canForwardMessage();
    }

    public boolean canDelete() {
        return writable && !socialUser
                && Flaggr.getInstance().isEnabled(R.bool.enable_delete_binder_content);
    }

    public boolean canDeleteFile() {
        // Unlike canDelete, removing a file also needs the owner or delegate role when role checks
        // are on.
        return writable && !socialUser && (!roleCheckRequired || isOwnerOrDelegate)
                && Flaggr.getInstance().isEnabled(R.bool.enable_delete_binder_content);
    }

    public boolean canDeleteSignature() {
        return writable && !socialUser && (!roleCheckRequired || isOwnerOrDelegate);
    }

    public boolean canDeleteFolder() {
        return writable && !socialUser && (!roleCheckRequired || isOwnerOrDelegate);
    }

    public boolean canDownload() {
        // Download ignores write access and social users; only the ACL and the chat config gate
        // it.
        return aclManager.canDownloadFile() && chatConfigChecker.canDownload();
    }

    public boolean canDownloadSignature() {
        // Same as canDownload, but anonymous binders are also excluded.
        return !anonymous && aclManager.canDownloadFile() && chatConfigChecker.canDownload();
    }

    public boolean canEdit() {
        return writable && !socialUser;
    }

    public boolean canFavorite() {
        return !socialUser && chatConfigChecker.canFavorite()
                && Flaggr.getInstance().isEnabled(R.bool.enable_favorite);
    }

    public boolean canMoveTo() {
        // Moving needs write access, a non-social user, the role clause and internal sharing
        // permission.
        return writable && !socialUser && (!roleCheckRequired || isOwnerOrDelegate)
                && MEPCoreManager.getInstance().getACLManager().canShareInternally();
    }

    public boolean canRearrange() {
        return writable && !socialUser;
    }

    public boolean canRename() {
        return writable && !socialUser;
    }

    public boolean canReply() {
        return !socialUser && aclManager.canSendChatMessage();
    }

    public boolean canReplySignature() {
        return !socialUser && aclManager.canSendChatMessage()
                && Flaggr.getInstance().isEnabled(R.bool.enable_comment_on_sign_file);
    }

    public boolean canReplyComment() {
        return !socialUser && aclManager.canSendChatMessage()
                && Flaggr.getInstance().isEnabled(R.bool.enable_work_flow);
    }

    public boolean canRotate() {
        return writable && !socialUser;
    }

    public boolean canShare() {
        // Sharing needs write access and download permission as well as chat-config file sharing.
        return writable && !socialUser && aclManager.canDownloadFile()
                && chatConfigChecker.canShareFile();
    }

    public boolean canShareMeet() {
        // canShare plus the ACL meet-link permission.
        return writable && !socialUser && aclManager.canDownloadFile()
                && aclManager.showMeetLink() && chatConfigChecker.canShareFile();
    }

    public boolean canShareSignature() {
        return writable && !socialUser && !anonymous && aclManager.canDownloadFile()
                && chatConfigChecker.canShareFile();
    }

    public boolean canSign() {
        // Signing passes only when every gate holds, including a sign stage other than 3.
        return writable && !socialUser && aclManager.canCreateSign() && chatConfigChecker.canESign()
                && AnnotationDataMgr.getInstance().getSignStage() != 3;
    }

    public boolean canViewOriginalImage() {
        // Viewing the original image does not exclude social users; it needs only write access and
        // the flag.
        return writable && Flaggr.getInstance().isEnabled(R.bool.enable_annotation_when_view_original);
    }

    /**
     * Wraps a possibly null chat config. Each method returns true when the config is null and
     * otherwise reports the matching config switch.
     */
    private static class ChatConfigChecker {
        private final ChatConfig config;

        ChatConfigChecker(@Nullable ChatConfig config) {
            this.config = config;
        }

        boolean canShareFile() {
            return config == null || config.isShareFileEnabled();
        }

        boolean canDownload() {
            return config == null || config.isDownloadEnabled();
        }

        boolean canESign() {
            return config == null || config.isESignEnabled();
        }

        boolean canFavorite() {
            return config == null || config.isFavoriteEnabled();
        }

        boolean canForwardMessage() {
            return config == null || config.isForwardMessageEnabled();
        }
    }
}
