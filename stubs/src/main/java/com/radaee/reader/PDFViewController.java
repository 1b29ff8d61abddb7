// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.reader;

import android.widget.RelativeLayout;

public class PDFViewController {
    private final RelativeLayout parent;
    private final PDFLayoutView view;

    public PDFViewController(RelativeLayout parent, PDFLayoutView view) {
        this.parent = parent;
        this.view = view;
    }

    public void onDestroy() {
    }
}
