package com.belrazo.binder.board;

import com.belrazo.proto.Protocol.ResourceMessage;

/**
 * Looks up a board's resources and fetches their files for the page, element, attachment and
 * todo wrappers of that board.
 */
public interface BoardResolver {

    ResourceMessage getResource(long sequence);

    ResourceMessage getResourceByName(String name);

    /**
     * Returns the local path of the file when it is already there; otherwise starts the download
     * of path under the request key and returns null. requester hears of the progress.
     */
    String requestFile(String path, String key, Object requester);
}
