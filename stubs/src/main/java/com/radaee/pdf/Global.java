// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.pdf;

import android.content.Context;

public final class Global {
    public static boolean debug_mode;

    private Global() {
    }

    public static boolean Init(Context context) {
        return true;
    }

    public static void RemoveTmp() {
    }
}
