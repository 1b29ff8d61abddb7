/*
 * Handles a tap in the inherited binder list: it hides the keyboard, opens the conversation for
 * the tapped board with this fragment's arguments as extras, then dismisses this fragment.
 */
package com.belrazo.binder.share;

import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;

public class ConversationPickerFragment extends SelectBinderFragment {

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		AndroidUtils.hideKeyboard(getActivity(), v);
		BoardItem3 board = (BoardItem3) getListAdapter().getItem(position);
		// A null item ends the tap with no effect and leaves the picker open.
		if (board == null) {
			return;
		}
		MXConversationActivity.startBinderWithExtras(getActivity(),
				board, getArguments());
		AppUtils.dismissFragment(getActivity(), this);
	}
}
