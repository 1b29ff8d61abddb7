package com.belrazo.binder.share;

import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.UiUtils;

public class ConversationPickerFragment extends SelectBinderFragment {

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The keyboard is hidden before leaving. A null item leaves the picker open.
		DeviceUtils.hideKeyboard(getActivity(), v);
		BoardItem board = (BoardItem) getListAdapter().getItem(position);
		if (board == null) {
			return;
		}
		// The fragment arguments are forwarded as extras before the picker is dismissed.
		MXConversationActivity.startBinderWithExtras(getActivity(),
				board, getArguments());
		UiUtils.dismissFragment(getActivity(), this);
	}
}
