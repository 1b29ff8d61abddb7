// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.view;

public class VPage {
    private final int pageNo;

    public VPage(int pageNo) {
        this.pageNo = pageNo;
    }

    public int GetPageNo() {
        return pageNo;
    }
}
