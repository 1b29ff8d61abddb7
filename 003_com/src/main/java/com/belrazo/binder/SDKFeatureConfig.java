/*
 * A singleton registry of hooks and settings supplied by a host: share, invite-to-chat,
 * invite-to-meet and user-profile callbacks, click listeners for the more and add-file buttons, a
 * resource uploader and a binder email host. Each hook is a plain field with a setter and getter,
 * and the last value set replaces the previous one. setResourceUploader(String) builds a default
 * uploader. That uploader performs no upload itself; it posts event code 166 on the EventBus
 * carrying the request source and the file paths. notifyMoreButtonClick forwards a view to the
 * registered listener, if any.
 */
package com.belrazo.binder;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.event.Message;
import com.belrazo.binder.sdk.InviteToChatCallback;
import com.belrazo.binder.sdk.InviteToMeetCallback;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.sdk.UserProfileCallback;

import java.util.List;

public class SDKFeatureConfig
{
    private static SDKFeatureConfig INSTANCE;
    private ResourceUploader mUploader;
    public static final String UPLOAD_TYPE_FROM_CHAT = "CHAT";
    public static final String UPLOAD_TYPE_FROM_PAGES = "FILES";
    public static final String UPLOAD_TYPE_FROM_LIVE_SHARE = "LIVE_SHARE";
    public static final String UPLOAD_TYPE_FROM_PAGE_VIEW = "PAGE_VIEW";
    private ShareResourceCallback mShareResCallback;
    private InviteToChatCallback mInviteToChatCallback;
    private InviteToMeetCallback mInviteToMeetCallback;
    private View.OnClickListener mMoreButtonClickListener;
    private UserProfileCallback mUserProfileCallback;
    private String binderEmailHost;
    private int layout_resId;
    private FragmentActivity appFragmentActivity;
    
    /**
     * The returned uploader captures requestFrom and, on each upload, posts a message with code
     * 166, the source under "REQUEST_FROM" and the path list as its reply-to object.
     */
    private ResourceUploader getResourceUploader(final String requestFrom)
    {
        return new ResourceUploader() {
            @Override
            public void upload(List<String> paths) {
                Message msg = new Message(166);
                Bundle bundle = new Bundle();
                bundle.putString("REQUEST_FROM",requestFrom);
                msg.setBundle(bundle);
                msg.setReplyTo(paths);
                EventBus.getInstance().post(msg);
            }
        };
    }
    
    /**
     * The first check skips the lock once the instance exists; the second check inside the lock
     * stops two threads from both constructing one.
     */
    public static SDKFeatureConfig getInstance()
    {
        if(INSTANCE == null)
        {
            synchronized (SDKFeatureConfig.class) 
            {
                if (INSTANCE == null) 
                {
                    INSTANCE = new SDKFeatureConfig();
                }
            }
        }
        return INSTANCE;
    }
    
    public InviteToChatCallback getInviteToChatCallback()
    {
        return mInviteToChatCallback;
    }
    
    public void setInviteToChatCallback(InviteToChatCallback inviteToChatCallback)
    {
        mInviteToChatCallback = inviteToChatCallback;
    }

    public InviteToMeetCallback getInviteToMeetCallback() {
        return mInviteToMeetCallback;
    }

    public void setInviteToMeetCallback(InviteToMeetCallback mInviteToMeetCallback) {
        this.mInviteToMeetCallback = mInviteToMeetCallback;
    }

    public View.OnClickListener getMoreButtonClickListener() 
    {
        return mMoreButtonClickListener;
    }

    public void setMoreButtonClickListener(
            View.OnClickListener mOnClickListener) 
    {
        this.mMoreButtonClickListener = mOnClickListener;
    }
    
    /**
     * Does nothing when no listener has been set.
     */
    public void notifyMoreButtonClick(View v)
    {
        if(null != mMoreButtonClickListener)
        {
            mMoreButtonClickListener.onClick(v);
        }
    }
    
    public ResourceUploader getResourceUploader()
    {
        return mUploader;
    }
    
    /**
     * Replaces any current uploader. For example, passing UPLOAD_TYPE_FROM_CHAT makes later upload
     * calls post "CHAT" under REQUEST_FROM.
     */
    public void setResourceUploader(String uploadType)
    {
        mUploader = getResourceUploader(uploadType);
    }
    
    /**
     * Replaces any uploader built from a type string; whichever overload is called last takes
     * effect.
     */
    public void setResourceUploader(ResourceUploader uploader)
    {
        mUploader = uploader;
    }

    public UserProfileCallback getUserProfileCallback() 
    {
        return mUserProfileCallback;
    }

    public void setUserProfileCallback(
            UserProfileCallback mUserProfileCallback) 
    {
        this.mUserProfileCallback = mUserProfileCallback;
    }
    
    /**
     * Implemented either by the host or by the event-posting uploader from
     * setResourceUploader(String).
     */
    public interface ResourceUploader
    {
        /**
         * Receives the paths of the files to upload.
         * @param paths file paths
         */
        public void upload(List<String> paths);
    }
    
    private View.OnClickListener addFileBtnClickedListener = null;
    
    public void setAddFileBtnClickedListener(View.OnClickListener l)
    {
        this.addFileBtnClickedListener = l;
    }
    
    public View.OnClickListener getAddFileBtnClickedListener() 
    {
        return addFileBtnClickedListener;
    }
    
    public void setShareResourceCallback(ShareResourceCallback callback)
    {
        mShareResCallback = callback;
    }
    
    public ShareResourceCallback getShareResourceCallback()
    {
        return mShareResCallback;
    }
    
    public void setBinderEmailHost(String host) {
        binderEmailHost = host;
    }
    
    public String getBinderEmailHost() {
        return binderEmailHost;
    }
}
