/*
 * Decides whether a meeting's video preview should open and, if so, shows VideoPreviewFragment
 * inside MXStackActivity through UIDevice.showAdaptiveUI, returning true. Both overloads share one
 * gate: the ACL manager must allow meeting video, and either the video flag for the caller's role
 * or the all-video flag must be on. They differ only in how the fragment's arguments are built.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.common.VideoPreviewFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.meet.impl.MeetImpl;

import org.parceler.Parcels;

public class VideoPreviewUtil {
    public static boolean showVideoPreview(UserBinder meet, Context context) {
        // The single-binder overload returns false at once when the app runs as the MEP SDK; the
        // overload below has no such check.
        if (ApplicationDelegate.getInstance().isMepSdk()) {
            return false;
        }
        if (!MEPCoreManager.getInstance().getACLManager().showMeetVideo()){
            return false;
        }
        // The host's preview depends on hasHostVideoOn and everyone else's on
        // hasParticipantVideoOn, while hasAllVideoOn opens it for either role.
        if ((new MeetImpl(meet).getHost().isMyself() && meet.hasHostVideoOn()) ||
                (!new MeetImpl(meet).getHost().isMyself() && meet.hasParticipantVideoOn()) || meet.hasAllVideoOn()) {
            Bundle args = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            // The binder is copied into a UserBinderVO and wrapped with Parceler under the key
            // "UserBinderVO" for the fragment to read.
            vo.copyFrom(meet);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
            UIDevice.showAdaptiveUI(context, MXStackActivity.class, VideoPreviewFragment.class, args);
            return true;
        } else {
            return false;
        }
    }

    public static boolean showVideoPreview(UserBinder binder, Context context, String link, String coreEndPoint, String coreEndPointFirst, String userId) {
        if (!MEPCoreManager.getInstance().getACLManager().showMeetVideo()){
            return false;
        }
        if ((new MeetImpl(binder).getHost().isMyself() && binder.hasHostVideoOn()) ||
                (!new MeetImpl(binder).getHost().isMyself() && binder.hasParticipantVideoOn()) || binder.hasAllVideoOn()){
            // The arguments come from the link, the endpoints and the user id rather than from a
            // parcelled binder.
            Bundle args = VideoPreviewFragment.newInstanceArgs(link, coreEndPoint, coreEndPointFirst, userId);
            UIDevice.showAdaptiveUI(context, MXStackActivity.class, VideoPreviewFragment.class, args);
            return true;
        } else {
            return false;
        }
    }
}
