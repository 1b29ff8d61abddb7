/*
 * Handles a tap in the binder picker. If an open-chat listener is registered, it receives the
 * tapped binder's key with the fragment's arguments, after a target-view entry of 0 is added to
 * them. The activity then finishes, but a tap on a null item returns without finishing.
 */
package com.belrazo.binder.share2;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;

public class OpenBinderFragment extends SelectBinderFragment {
    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        AndroidUtils.hideKeyboard(getActivity(), v);

        BoardItem3 item = (BoardItem3) getListAdapter().getItem(pos);
        if (item == null) {
            return;
        }
        if (MXUICustomizer.getOpenChatEventListener() != null) {
            Bundle args = getArguments();
            // The entry is written into the fragment's own arguments bundle, so it stays there
            // afterwards.
            args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(item.getBoardKey(), args);
        }
        AppUtils.finishActivity(getActivity());
    }
}
