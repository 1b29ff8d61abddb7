/*
 * Reuses CategoryFragment's list and dialogs as a picker that sets CategoryManager's current
 * category and then pops back instead of finishing the activity. Rename and delete are switched
 * off by removing the context-menu listener, and a newly created category becomes current at once.
 */
package com.belrazo.binder.category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.EmptyMeetListener;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

public class CategorySelectFragment extends CategoryFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after super has installed the listener, so long-pressing a row opens no menu here.
		listView.setOnCreateContextMenuListener(null);
	}

	@Override
	protected void createAdapter() {
		// Same adapter class as the base, built with its flag set to true instead of false.
		adapter = new BinderFilterAdapter(getActivity(), true);
	}

	@Override
	public ActionBarConfig getActionBarConfig(boolean fullscrn) {
		return new ActionBarConfig() {

			@Override
			public void configure(ActionBarView view) {
				view.setTitle(R.string.Categories);
				view.showDefaultBackButton(R.string.Back);
				view.showRightButtonAsImage(R.drawable.create_conversation);
			}

		};
	}

	@Override
	@Subscribe
	public void processEvent(Message msg) {
		int msgType = msg.getWhat();
		switch (msgType) {
		case 142:
			refreshAdapter();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.btn_left_text == id) {
			// The left text button pops this fragment rather than finishing the activity; every
			// other button, including create, uses the base handling.
			close();
		} else
			super.onClick(v);
	}

	@Override
	protected void createCategory(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		ProgressHud.show(getActivity(),
				ApplicationDelegate.getString(R.string.Create_Category));
		final BinderStore store = ApplicationDelegate.getClient().getBinderStore();
		store.setListener(new EmptyMeetListener() {
			@Override
			public void onPageSelected(ContactItem binder) {
				ProgressHud.dismiss2();
				store.cleanup();
				// Unlike the base, the new category is made current and the screen pops back on
				// every device; no type 134 message is posted.
				CategoryManager.getInstance().setCurrentCategory(binder);
				close();
			}
		});
		store.createCategory(name);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Pops back first, then records the choice and posts type 141 with the item, so listeners
		// find the current category already set.
		close();

		if (adapter != null) {
			ContactItem item = adapter.getItem(position);
			CategoryManager.getInstance().setCurrentCategory(item);

			Message msg = new Message(141);
			msg.setReplyTo(item);
			EventBus.getInstance().post(msg);
		}
	}

}
