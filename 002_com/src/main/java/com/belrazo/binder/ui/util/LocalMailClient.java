/*
 * Opens a mail composer through an ACTION_SENDTO intent carrying a mailto: address, a subject and
 * an HTML-parsed body, and can also attach a file. A missing mail app is caught and only logged,
 * so callers get no signal that nothing opened.
 */
package com.belrazo.binder.ui.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;

public class LocalMailClient {
    private static final String TAG = "LocalMailClient";

    private LocalMailClient() {
    }

    public static void send(Context context, String receiver, String subject, String mailBody) {
        Intent it = new Intent(Intent.ACTION_SENDTO);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //for some case context is not Activity

        it.setType("text/html");
        // A null receiver becomes a bare "mailto:" with no address, which leaves the recipient for
        // the user to fill in.
        if (receiver == null)
            receiver = "";

        it.setData(Uri.parse("mailto:" + receiver));
        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body is parsed from HTML into styled text and sent as both the plain and the HTML
        // extra, so either kind of client can read it.
        it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
        it.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(mailBody));

        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, LocalMailClient.class.getSimpleName(), new Object[]{"No mail client"});
        }
    }

    public static void sendMailToShare(Context context, String receiver, String subject,
            String mailBody, String fileName) {
        Intent it = new Intent(Intent.ACTION_SENDTO);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //for some case context is not Activity

        it.setType("text/html");
        if (receiver == null)
            receiver = "";

        it.setData(Uri.parse("mailto:" + receiver));
        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        // An empty body adds no text extras at all.
        if (!TextUtils.isEmpty(mailBody)) {
            it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
            it.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(mailBody));
        }

        // fileName must be non-null, since the File constructor rejects null; a path that does not
        // exist sends the mail without an attachment, and an existing one is attached through a
        // file Uri.
        File file = new File(fileName);
        if (file.exists()) {
            it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, LocalMailClient.class.getSimpleName(), new Object[]{"No mail client"});
        }
    }
}
