/*
 * Fills an MXCoverView with a cover for a user, a binder or a list of users. For a binder, its own
 * thumbnail comes first. Without one, the other party's avatar in a local, private or relation
 * conversation is used, and failing that a composite of up to three member avatars ordered by
 * member sequence. Each loader writes a key into the view's tag. When an image must be fetched it
 * shows a default picture and starts a download whose completion re-runs load only if the view's
 * tag still holds the same key, so a view reused for another item is not overwritten.
 */
package com.belrazo.mepsdk.helper;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class MXCoverViewHelper {

    private static final String TAG = "MXCoverViewHelper";
    /**
     * Orders members by ascending sequence value; for example, sequences 5, 2, 9 sort to 2, 5, 9,
     * so the cover picks the earliest members first.
     */
    private static final Comparator<BinderMember> MEMBER_SEQUENCE_COMPARATOR = new Comparator<BinderMember>() {
        @Override
        public int compare(BinderMember o1, BinderMember o2) {
            return Long.compare(o1.getSequence(), o2.getSequence());
        }
    };

    private MXCoverViewHelper() {
    }

    /**
     * With presence true, the same user supplies the status indicator; otherwise no indicator
     * resource is requested.
     */
    public static void loadAvatar(@NonNull MXCoverView parent, @NonNull UserObject user, boolean presence) {
        UserObject presenceUser = null;
        if (presence) {
            presenceUser = user;
        }
        UserAvatarLoader loader = new UserAvatarLoader(user, parent, presenceUser);
        loader.load();
    }

    /**
     * In the flat variant, the composite cover may add an overflow badge computed from the
     * binder's full member count. Meet binders return at once, leaving the view and its tag as
     * they were.
     */
    public static void loadFlatCover(@NonNull MXCoverView parent, @NonNull UserBinder userBinder,
                                     boolean showOverflow) {
        if (userBinder.isMeet()) {
            return;
        }
        // A binder with its own cover always wins; peer and member lookups run only without one.
        if (userBinder.hasCover()) {
            new UserBinderCoverLoader(userBinder, parent, null).load();
            return;
        }
        UserObject peer = null;
        if (userBinder.isLocal() || userBinder.isConversation()) {
            peer = findPeerFromPrivateConversation(userBinder);
        }
        // The relation lookup runs when the private lookup found no peer or was not tried because
        // the binder is neither local nor a conversation.
        if (peer == null && MEPCoreManager.getInstance().getMEPContactManager().isMyRelationConversation(userBinder)) {
            peer = findPeerFromRelationConversation(userBinder);
        }
        if (peer != null) {
            new UserAvatarLoader(peer, parent, null).load();
        } else {
            List<BinderMember> members = userBinder.getInnerBinder().getMembers();
            // Sorts the list returned by getMembers in place before selection.
            Collections.sort(members, MEMBER_SEQUENCE_COMPARATOR);
            CompositedCoverLoader.create(parent, selectCoverMembers(members), userBinder.getMemberCount(),
                    showOverflow).load();
        }
    }

    public static void loadFlatCover(@NonNull MXCoverView parent, @NonNull BinderObject binder,
                                     boolean showOverflow) {
        if (binder.hasCover()) {
            new BinderCoverLoader(binder, parent, null).load();
            return;
        }
        UserObject peer = null;
        if (binder.isLocal() || binder.isConversation()) {
            peer = findPeerFromPrivateConversation(binder);
        }
        if (peer == null && MEPCoreManager.getInstance().getMEPContactManager().isMyRelationConversation(binder)) {
            peer = findPeerFromRelationConversation(binder);
        }
        if (peer != null) {
            new UserAvatarLoader(peer, parent, null).load();
        } else {
            List<BinderMember> members = binder.getMembers();
            Collections.sort(members, MEMBER_SEQUENCE_COMPARATOR);
            CompositedCoverLoader.create(parent, selectCoverMembers(members), binder.getMemberCount(),
                    showOverflow).load();
        }
    }

    /**
     * Same order of choice as the flat variant, but account is forwarded to the loaders as the
     * presence user, and the composite cover gets no count badge.
     */
    public static void loadCover(@NonNull MXCoverView parent, @NonNull UserBinder userBinder, UserObject account) {
        if (userBinder.isMeet()) {
            return;
        }
        if (userBinder.hasCover()) {
            new UserBinderCoverLoader(userBinder, parent, account).load();
            return;
        }
        UserObject peer = null;
        if (userBinder.isLocal() || userBinder.isConversation()) {
            peer = findPeerFromPrivateConversation(userBinder);
        }
        if (peer == null && MEPCoreManager.getInstance().getMEPContactManager().isMyRelationConversation(userBinder)) {
            peer = findPeerFromRelationConversation(userBinder);
        }
        if (peer != null) {
            new UserAvatarLoader(peer, parent, account).load();
        } else {
            List<BinderMember> members = userBinder.getInnerBinder().getMembers();
            Collections.sort(members, MEMBER_SEQUENCE_COMPARATOR);
            CompositedCoverLoader.create(parent, selectCoverMembers(members)).load();
        }
    }

    public static void loadCover(@NonNull MXCoverView parent, UserBinder userBinder) {
        loadCover(parent, userBinder, null);
    }

    /**
     * BinderObject form of loadCover: same order of choice, with no presence indicator and no
     * count badge.
     */
    public static void loadCover(@NonNull MXCoverView parent, BinderObject binder) {
        if (binder.hasCover()) {
            new BinderCoverLoader(binder, parent, null).load();
            return;
        }
        UserObject peer = null;
        if (binder.isLocal() || binder.isConversation()) {
            peer = findPeerFromPrivateConversation(binder);
        }
        if (peer == null && MEPCoreManager.getInstance().getMEPContactManager().isMyRelationConversation(binder)) {
            peer = findPeerFromRelationConversation(binder);
        }
        if (peer != null) {
            new UserAvatarLoader(peer, parent, null).load();
        } else {
            List<BinderMember> members = binder.getMembers();
            Collections.sort(members, MEMBER_SEQUENCE_COMPARATOR);
            CompositedCoverLoader.create(parent, selectCoverMembers(members)).load();
        }
    }

    /**
     * Caller-supplied users go through the same selection, so at most three reach the cover and no
     * overflow is shown.
     */
    public static void loadCover(@NonNull MXCoverView parent, @NonNull List<UserObject> coverMembers) {
        CompositedCoverLoader.create(parent, selectCoverMembers(coverMembers)).load();
    }

    /**
     * Keeps the first three members who are not the current user, in list order; the current user
     * is added last only when fewer than three others exist. Example: [me, A, B] gives [A, B, me],
     * and [A, B, C, D, me] gives [A, B, C]. If several members report isMyself, the last one seen
     * before the cutoff is used.
     */
    private static List<UserObject> selectCoverMembers(List<? extends UserObject> members) {
        List<UserObject> coverMembers = new ArrayList<>(3);
        UserObject me = null;
        for (UserObject member : members) {
            if (member.isMyself()) {
                me = member;
            } else {
                coverMembers.add(member);
                // Stopping at three means a current user later in the list is never reached; it
                // would not be added anyway once three others are chosen.
                if (coverMembers.size() == 3) {
                    break;
                }
            }
        }
        if (coverMembers.size() < 3 && me != null) {
            coverMembers.add(me);
        }
        return coverMembers;
    }

    /**
     * Finds the other party of a relation conversation. While the binder is active, the relation
     * manager resolves it. Once it is inactivated, an internal user gets the first external
     * member, and an external user gets the last removed member, falling back to the owner. Logs a
     * warning and returns null if nothing matches.
     */
    public static UserObject findPeerFromRelationConversation(UserBinder userBinder) {
        UserObject peer = null;
        if (!userBinder.isInactivated()) {
            peer = MEPCoreManager.getInstance().getRelationManager().findRelation(userBinder);
        } else {
            boolean iAmExternal = MyProfileInteractorImpl.getInstance().getCurrentUser().isExternalUser();
            if (!iAmExternal) {
                for (BinderMember member : userBinder.getInnerBinder().getMembers()) {
                    if (member.isExternalUser()) {
                        peer = member;
                        break;
                    }
                }
            } else {
                // getLastRemovedBinderMember may return null, in which case the binder owner is
                // used.
                peer = BinderUtil.getLastRemovedBinderMember(userBinder);
                if (peer == null) {
                    peer = userBinder.getOwner();
                }
            }
        }
        if (peer == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", userBinder.getBinderId());
        }
        return peer;
    }

    /**
     * Same rules as the UserBinder overload, reading members and owner from the BinderObject
     * directly and logging its object id.
     */
    public static UserObject findPeerFromRelationConversation(BinderObject binderObject) {
        UserObject peer = null;
        if (!binderObject.isInactivated()) {
            peer = MEPCoreManager.getInstance().getRelationManager().findRelation(binderObject);
        } else {
            boolean iAmExternal = MyProfileInteractorImpl.getInstance().getCurrentUser().isExternalUser();
            if (!iAmExternal) {
                for (BinderMember member : binderObject.getMembers()) {
                    if (member.isExternalUser()) {
                        peer = member;
                        break;
                    }
                }
            } else {
                peer = BinderUtil.getLastRemovedBinderMember(binderObject);
                if (peer == null) {
                    peer = binderObject.getOwner();
                }
            }
        }
        if (peer == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", binderObject.getObjectId());
        }
        return peer;
    }

    /**
     * Returns the first member who is not the current user, in the order getMembers yields. A
     * binder holding only the current user gives null, which sends the caller on to the relation
     * or composite path.
     */
    private static UserObject findPeerFromPrivateConversation(UserBinder userBinder) {
        UserObject peer = null;
        for (BinderMember member : userBinder.getInnerBinder().getMembers()) {
            if (!member.isMyself()) {
                // The first member who isn't myself is the peer.
                peer = member;
                break;
            }
        }
        if (peer == null) {
            Log.d(TAG, "Can not find peer from my private conversation(id={})", userBinder.getBinderId());
        }
        return peer;
    }

    private static UserObject findPeerFromPrivateConversation(BinderObject binderObject) {
        UserObject peer = null;
        for (BinderMember member : binderObject.getMembers()) {
            if (!member.isMyself()) {
                // The first member who isn't myself is the peer.
                peer = member;
                break;
            }
        }
        if (peer == null) {
            Log.d(TAG, "Can not find peer from my private conversation(id={})", binderObject.getObjectId());
        }
        return peer;
    }

    /**
     * Maps a presence code to an indicator drawable; any unlisted code returns 0, the same value
     * used when no presence user is given.
     */
    @DrawableRes
    private static int getPresenceIndicatorRes(int presence) {
        // Presence status codes: 100 available, 200 busy, 300 and 400 offline.
        switch (presence) {
            case 300:
            case 400:
                return R.drawable.ic_presence_offline_indicator;
            case 200:
                return R.drawable.ic_presence_busy_indicator;
            case 100:
                return R.drawable.ic_presence_available_indicator;
            default:
                return 0;
        }
    }

    /**
     * Shows one user's avatar, using the cached 4x avatar file when present and otherwise the
     * default avatar while the download runs.
     */
    private static final class UserAvatarLoader extends AbsLoader {

        final UserObject user;
        final UserObject presenceUser;

        UserAvatarLoader(UserObject user, MXCoverView parent, UserObject presenceUser) {
            super(parent);
            this.user = user;
            this.presenceUser = presenceUser;
            // Tagging happens after the fields are set because getLoadKey reads user; onComplete
            // later compares this tag against the key.
            parent.setTag(getLoadKey());
        }

        @Override
        String getLoadKey() {
            return user.getUserId();
        }

        @Override
        void load() {
            String loadKey = getLoadKey();
            MXCoverView.ChildBuilder builder = new MXCoverView.ChildBuilder();
            if (UserAvatarUtil.hasAvatar(user)) {
                String cachedAvatar = UserAvatarUtil.getCachedAvatar4x(user);
                if (TextUtils.isEmpty(cachedAvatar)) {
                    // The key is marked before the download starts. If the listener re-runs load
                    // during downloadAvatar4x and finds the cached file, that inner pass unmarks
                    // the key and renders, so this outer pass returns instead of overwriting it
                    // with the default image.
                    markDownloading(loadKey);
                    UserAvatarUtil.downloadAvatar4x(user, this);
                    if (isNotDownloading(loadKey)) {
                        return;
                    }
                    builder.setImageResource(R.drawable.user_default_avatar);
                } else {
                    unmarkDownloading(loadKey);
                    builder.setImageFile(new File(cachedAvatar));
                }
            } else {
                builder.setImageResource(R.drawable.user_default_avatar);
            }
            // 0 means no indicator resource is requested.
            @DrawableRes
            int indicatorRes = 0;
            if (presenceUser != null) {
                indicatorRes = getPresenceIndicatorRes(presenceUser.getPresenceStatus());
            }
            view.loadAvatar(builder.build(), indicatorRes);
        }
    }

    /**
     * Builds a combined cover from up to three member avatars plus an optional text badge.
     * countVisible is true only from the four-argument create, and only then can the overflow
     * badge appear.
     */
    private static final class CompositedCoverLoader extends AbsLoader {

        final List<UserObject> members;
        final int memberCount;
        final boolean countVisible;
        final boolean showOverflow;

        private CompositedCoverLoader(MXCoverView parent, List<UserObject> members, boolean countVisible,
                                      int count, boolean showOverflow) {
            super(parent);
            this.members = members;
            this.countVisible = countVisible;
            this.memberCount = count;
            this.showOverflow = showOverflow;
            parent.setTag(getLoadKey());
        }

        /**
         * The count equals the list size and countVisible is false, so no overflow badge is ever
         * added.
         */
        static CompositedCoverLoader create(MXCoverView parent, List<UserObject> members) {
            return new CompositedCoverLoader(parent, members, false, members.size(), false);
        }

        static CompositedCoverLoader create(MXCoverView parent, List<UserObject> members, int count,
                                            boolean showOverflow) {
            return new CompositedCoverLoader(parent, members, true, count, showOverflow);
        }

        @Override
        void load() {
            List<MXCoverView.Child> children = new ArrayList<>(4);
            MXCoverView.ChildBuilder temp;
            // A member whose avatar is still downloading gets the default avatar; any completed
            // download re-runs the whole loop for all members.
            for (UserObject user : members) {
                String memberId = user.getUserId();
                temp = new MXCoverView.ChildBuilder();
                if (UserAvatarUtil.hasAvatar(user)) {
                    String cachedAvatar = UserAvatarUtil.getCachedAvatar4x(user);
                    if (TextUtils.isEmpty(cachedAvatar)) {
                        markDownloading(memberId);
                        UserAvatarUtil.downloadAvatar4x(user, this);
                        // As in the single-avatar loader, an unmarked key means a nested load has
                        // already drawn the full cover, so this pass stops.
                        if (isNotDownloading(memberId)) {
                            return;
                        }
                        temp.setImageResource(R.drawable.user_default_avatar);
                    } else {
                        unmarkDownloading(memberId);
                        temp.setImageFile(new File(cachedAvatar));
                    }
                } else {
                    temp.setImageResource(R.drawable.user_default_avatar);
                }
                children.add(temp.build());
                // The children list never holds more than three avatars, even if more members were
                // passed.
                if (children.size() == 3) {
                    break;
                }
            }
            if (countVisible) {
                if (showOverflow) {
                    // Overflow is the full member count minus the members shown. Example: 7
                    // members with 3 shown gives +4; 15 with 3 shown gives 12, displayed as 9+.
                    // Zero or less adds nothing.
                    int overflow = memberCount - members.size();
                    if (overflow > 0) {
                        String text;
                        if (overflow > 9) {
                            text = "9+";
                        } else {
                            text = "+" + overflow;
                        }
                        temp = new MXCoverView.ChildBuilder();
                        temp.setText(text);
                        // The badge is plain text without the avatar background.
                        temp.setHasBackground(false);
                        children.add(temp.build());
                    }
                }
                view.loadCombinedCover(children);
            } else {
                view.loadCombinedCover(children);
            }
        }

        @Override
        String getLoadKey() {
            // The key is the member user ids joined in order; for example, ids u1, u2, u3 give
            // u1u2u3, so a different member set or order yields a different tag.
            StringBuilder keyBuilder = new StringBuilder();
            for (UserObject member : members) {
                keyBuilder.append(member.getUserId());
            }
            return keyBuilder.toString();
        }
    }

    /**
     * Shows a BinderObject's own thumbnail, keyed by its object id, with the branding default
     * cover until the thumbnail downloads.
     */
    private static final class BinderCoverLoader extends AbsCoverLoader {

        final BinderObject binderObject;

        BinderCoverLoader(BinderObject binder, MXCoverView parent, UserObject presenceUser) {
            super(parent, presenceUser);
            this.binderObject = binder;
            parent.setTag(getLoadKey());
        }

        @Override
        MXCoverView.Child createDefaultChild() {
            MXCoverView.ChildBuilder builder = new MXCoverView.ChildBuilder();
            builder.setImageFile(new File(Branding.getInstance().getDefaultBrandingCoverPath()));
            return builder.build();
        }

        @Override
        String getThumbnailPath() {
            return binderObject.getThumbnailPath();
        }

        @Override
        void downloadThumbnail() {
            binderObject.downloadThumbnailPath(this);
        }

        @Override
        String getLoadKey() {
            return binderObject.getObjectId();
        }
    }

    /**
     * UserBinder counterpart of BinderCoverLoader, keyed by binder id.
     */
    private static final class UserBinderCoverLoader extends AbsCoverLoader {

        final UserBinder binder;

        UserBinderCoverLoader(UserBinder binder, MXCoverView parent, UserObject presenceUser) {
            super(parent, presenceUser);
            this.binder = binder;
            parent.setTag(getLoadKey());
        }

        @Override
        MXCoverView.Child createDefaultChild() {
            MXCoverView.ChildBuilder builder = new MXCoverView.ChildBuilder();
            builder.setImageFile(new File(Branding.getInstance().getDefaultBrandingCoverPath()));
            return builder.build();
        }

        @Override
        String getThumbnailPath() {
            return binder.getThumbnailPath();
        }

        @Override
        void downloadThumbnail() {
            binder.downloadThumbnailPath(this);
        }

        @Override
        String getLoadKey() {
            return binder.getBinderId();
        }
    }

    /**
     * Shared flow for binder thumbnails. When a path is known it shows the file; otherwise it
     * marks the key, requests the download with this loader as listener and shows
     * createDefaultChild meanwhile.
     */
    private abstract static class AbsCoverLoader extends AbsLoader {

        final UserObject presenceUser;

        AbsCoverLoader(MXCoverView parent, UserObject presenceUser) {
            super(parent);
            this.presenceUser = presenceUser;
        }

        @Override
        void load() {
            String loadKey = getLoadKey();
            String thumbnailPath = getThumbnailPath();
            MXCoverView.Child child;
            if (!TextUtils.isEmpty(thumbnailPath)) {
                unmarkDownloading(loadKey);
                MXCoverView.ChildBuilder builder = new MXCoverView.ChildBuilder();
                builder.setImageFile(new File(thumbnailPath));
                child = builder.build();
            } else {
                markDownloading(loadKey);
                downloadThumbnail();
                // A nested load that found the path has already drawn the thumbnail and unmarked
                // the key.
                if (isNotDownloading(loadKey)) {
                    return;
                }
                child = createDefaultChild();
            }
            @DrawableRes
            int indicatorRes = 0;
            if (presenceUser != null) {
                indicatorRes = getPresenceIndicatorRes(presenceUser.getPresenceStatus());
            }
            view.loadAvatar(child, indicatorRes);
        }

        abstract MXCoverView.Child createDefaultChild();

        abstract String getThumbnailPath();

        abstract void downloadThumbnail();
    }

    /**
     * Base for all loaders and the download listener they register. Each loader instance keeps its
     * own set of keys whose downloads are pending, while subclasses supply load and getLoadKey.
     */
    private abstract static class AbsLoader implements EntityBase.OnDownloadListener {

        /**
         * Only load marks or unmarks keys. A key stays present from the start of a download until
         * a later load finds the file, so its absence right after starting a download signals that
         * a nested load ran.
         */
        final Set<String> downloadingKeys = new ArraySet<>(3);
        final MXCoverView view;

        AbsLoader(MXCoverView parent) {
            this.view = parent;
        }

        void markDownloading(@NonNull String keyName) {
            downloadingKeys.add(keyName);
        }

        void unmarkDownloading(@NonNull String keyName) {
            downloadingKeys.remove(keyName);
        }

        boolean isNotDownloading(@NonNull String keyName) {
            return !downloadingKeys.contains(keyName);
        }

        @Override
        public void onProgressUpdate(String tag, long bytesCompleted, long bytesTotal) {
            //do nothing
        }

        @Override
        public void onComplete(String tag, String path) {
            // The tag and path arguments are ignored. The reload runs only if the view's tag still
            // equals this loader's key; for example, a recycled view now tagged with another
            // user's id ignores this completion.
            if (getLoadKey().equals(view.getTag())) {
                load();
            }
        }

        @Override
        public void onError(String tag, int errorCode, String errorMessage) {
            // Failures are only logged; nothing reloads, so the view keeps what was drawn before
            // the download.
            Log.d(TAG, "Download(tag={}) error", getLoadKey());
        }

        abstract String getLoadKey();

        abstract void load();
    }
}
