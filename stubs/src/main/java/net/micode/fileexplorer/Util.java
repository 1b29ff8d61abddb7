// Stand-in for the MiCode file explorer library (net.micode.fileexplorer), which no registry
// serves: a list of the folders and files on external storage; a folder opens, a file is
// selected or unselected, and the selection is reported to the callback.
package net.micode.fileexplorer;

import android.os.Environment;

public final class Util {
    private Util() {
    }

    public static boolean isSDCardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
