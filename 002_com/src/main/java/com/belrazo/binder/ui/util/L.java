/*
 * Collects the logcat output into a file, zips it into the app temp folder and offers it through a
 * share chooser as an email-style message. The fetch and zip run on an AsyncTask background
 * thread. The resulting path goes to onPostExecute on the main thread, which shows a toast when
 * there is no archive or starts the chooser otherwise.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

public class L {
    private static final String TAG = "L";

    public static void sendLogs(final Context context, final String subject, final String body) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                File logFile = new File(context.getFilesDir(), "log.txt");
                try {
                    // A failed fetch is only printed; the zip step still runs with whatever
                    // log.txt holds, if anything.
                    LogcatUtil.fetch(logFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                File logFolder = new File(ApplicationDelegate.getTempFolder());
                File zipfile = zipLogs(logFolder, new File[]{logFile});

                // Only a readable archive returns its path; null makes onPostExecute show the
                // error toast.
                if (zipfile.exists() && zipfile.canRead()) {
                    return zipfile.getAbsolutePath();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG, "onPostExecute: logPath={}", logPath);

                if (org.apache.commons.lang3.StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    File file = new File(logPath);
                    if (file.exists()) {
                        // The attachment Uri comes from FileUriParser and is built with the
                        // application context rather than the context that was passed in.
                        intent.putExtra(Intent.EXTRA_STREAM,
                                FileUriParser.fileToUri(ApplicationDelegate.getContext(), file));
                        context.startActivity(Intent.createChooser(intent, "Email Logs.."));
                    }
                }
            }
        }.execute();
    }

    public static File zipLogs(File logFolder, File[] logFiles) {
        // Uses a fixed file name, so each call targets the same archive path; a null or empty file
        // list skips compression, and the returned File may not exist, which the caller checks.
        File zipfile = new File(logFolder, "BelrazoProductionLogs.zip");
        if (logFiles != null && logFiles.length > 0) {
            ZipFileUtil.compressFiles(logFiles, zipfile);
        }
        return zipfile;
    }
}
