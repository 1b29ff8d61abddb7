/*
 * Keeps one shared helper that holds an activity and a target board. share sends plain text to
 * other apps through an ACTION_SEND intent started from the application context, and shareItems
 * adds tags to the target board. Callers set the activity and target before calling these; share
 * clears both when no activity is set.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.util.Logger;

import java.util.List;

/***
 * Helper that shares plain text to other apps through the system share chooser and adds tags
 * to the current target board.
 */
public class BinderShareHelper implements DialogInterface.OnCancelListener {
    private static BinderShareHelper instance = null;

    private Activity activity;
    private BoardBase target;

    private String text;

    private BinderShareHelper() {
    }

    /**
     * Creates the single instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static BinderShareHelper getInstance() {
        if (instance == null) {
            synchronized (BinderShareHelper.class) {
                if (instance == null) {
                    instance = new BinderShareHelper();
                }
            }
        }
        return instance;
    }

    public void reset() {
        activity = null;
        target = null;
    }

    public void shareItems(List<String> tags) {
        // A missing target or a null or empty tag list makes this do nothing.
        if (target == null || tags == null || tags.isEmpty()) {
            return;
        }
        // The cast picks the addTags overload whose second parameter is a String.
        target.addTags(tags, (String) null);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTarget(BoardBase target) {
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    public void share(String text) {
        // An activity must be set first; without one, state is cleared and no intent is sent.
        if (activity == null) {
            reset();
            return;
        }
        this.text = text;

        sendText(text);
    }

    private void sendText(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The intent is started from the application context, not from an activity, so Android
        // requires the new-task flag.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            ApplicationDelegate.getContext().startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            Logger.error("BinderShareHelper", "cannot share this text");
        }
    }
}
