/*
 * Opens the user's mail app through implicit intents. One method sends a mailto compose with an
 * HTML-rendered body, the other a send with one file attached. Both log, rather than fail, when no
 * app can take the intent.
 */
package com.belrazo.binder.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.io.File;

public class MailUtil {
    private MailUtil() {
    }

    public static void sendEmail(Context context, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // NEW_TASK lets a non-Activity context, such as the application, start the mail activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/html");

        if (address == null)
            address = "";

        // A null address becomes an empty mailto, so the compose screen opens with no recipient.
        intent.setData(Uri.parse("mailto:" + address));

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(body));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException err) {
            Logger.error(MailUtil.class.getSimpleName(), "No mail client");
        }
    }

    /** Opens a mail app with the file at pathName attached. A null text leaves the body empty. */
    public static void sendEmailWithAttachment(Context context, String address, String subject, String text,
                                               String pathName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        if (address != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // pathName must be non-null, since File rejects null. The file is shared as a file-scheme
        // URI.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathName)));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException err) {
            Logger.error(MailUtil.class.getSimpleName(), "No mail client");
        }
    }
}
