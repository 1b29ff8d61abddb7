/*
 * Copies one feed item, held in the static copySource, to the picked binder or to the source
 * binder instead of moving or forwarding pages.
 */
package com.belrazo.binder.pagecopy;

import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.widget.ProgressDialogs;

public class CopyToBinderFragment extends BasePageCopyFragment {
    /**
     * Static and shared by every instance; while it is null, selecting a row and the
     * current-binder row do nothing.
     */
    public static FeedItem copySource;

    @Override
    protected void transferToBinder(BoardItem3 item) {
        if (boardModel == null || item == null) {
            return;
        }
        if (copyMode && copySource != null) {
            ProgressDialogs.show(getActivity(), getString(R.string.Copying));
            boardModel.postFeed(copySource, null, item);
        }
    }

    @Override
    protected void copyToCurrentBinder() {
        if (sourceBinder != null && copyMode && copySource != null) {
            ProgressDialogs.show(getActivity(), getString(R.string.Copying));
            super.boardModel.postFeed(copySource, null, sourceBinder);
        }
    }
}
