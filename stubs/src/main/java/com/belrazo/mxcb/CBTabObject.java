// Stand-in for the native co-browse engine (the mxcb library), which no registry serves: one tab
// of the shared browser.
package com.belrazo.mxcb;

public class CBTabObject {

    private final int index;
    private String url;

    public CBTabObject(int index, String url) {
        this.index = index;
        this.url = url;
    }

    public int getIndex() {
        return index;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "CBTabObject{index=" + index + ", url=" + url + '}';
    }
}
