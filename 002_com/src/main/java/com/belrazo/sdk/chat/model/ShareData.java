package com.belrazo.sdk.chat.model;

/**
 * <p>The share data</p>
 */

public class ShareData {
    private final String shareLink;
    private final String downloadLink;

    /**
     * Neither link is checked; both are kept exactly as given. The fields are final, so they never
     * change after construction.
     */
    public ShareData(String shareLink, String downloadLink) {
        this.shareLink = shareLink;
        this.downloadLink = downloadLink;
    }

    /**
     * The share link
     *
     * @return the share link.
     */
    public String getShareLink() { return shareLink; }

    /**
     * The download link
     *
     * @return the download link.
     */
    public String getDownloadLink() { return downloadLink; }
}
