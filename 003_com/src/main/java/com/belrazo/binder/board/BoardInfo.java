/*
 * Wraps a BoardTag and reads its title, subtitle and end time from it, returning an empty string
 * or 0 while no tag is set; setResource swaps the tag in place.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.board.BoardProto.BoardTag;

public class BoardInfo {
    private BinderSession sdk;
    private BoardTag resource;

    public BoardInfo(BinderSession sdk, BoardTag resource) {
        this.sdk = sdk;
        this.resource = resource;
    }

    public void setResource(BoardTag resource) {
        this.resource = resource;
    }

    public String getName() {
        if (resource != null) {
            return resource.getTitle();
        }
        return StringUtils.emptyString();
    }

    public String getSubtitle() {
        if (resource != null) {
            return resource.getSubtitle();
        }
        return StringUtils.emptyString();
    }

    /**
     * The version is the tag's end time, so two tags with equal end times report the same version.
     */
    public long getVersion() {
        if (resource != null) {
            return resource.getEndTime();
        }
        return 0;
    }
}
