/*
 * Opens a file handed to the app through an ACTION_VIEW intent. The intent's data URI is stored in
 * the MeetSessionState singleton as a one-element list, and then a stack activity hosting
 * OpenBinderFragment is started for a result under the caller's request code.
 */
package com.belrazo.binder.notification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.share2.OpenBinderFragment;
import com.belrazo.binder.util.AppUtils;

import java.util.Arrays;

public class ViewIntentLauncher {
    /**
     * Does nothing for a null intent, any other action, or a view intent without data.
     */
    public static void openViewedFile(Activity activity,int binderViewCode,Intent intent){
        if(isViewAction(intent)){
            Uri uri=intent.getData();
            if(uri!=null){
                // Stored before the activity starts, because the launch passes null arguments and
                // carries no URI itself.
                MeetSessionState.getInstance().setUris(Arrays.asList(new Uri[]{uri}));
                AppUtils.startStackActivityForResult(activity,
                        binderViewCode, MXStackActivity.class, OpenBinderFragment.class.getName(), null);
            }
        }
    }
    private static boolean isViewAction(Intent intent){
        // Comparing with the constant first also handles a null action without throwing.
        return intent!=null&&(Intent.ACTION_VIEW.equals(intent.getAction()));
    }
}
