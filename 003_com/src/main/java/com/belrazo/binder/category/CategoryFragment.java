/*
 * Shows a list of categories from a BinderFilterAdapter and lets the user pick, create, rename or
 * delete them. onCreate builds the adapter and registers with the EventBus, and onDestroy
 * unregisters. A bus message of type 142 reloads the adapter, so changes made through
 * CategoryManager or BinderStore appear without this fragment refreshing itself. Picking a row, or
 * finishing a create on a phone, finishes the host activity and posts a type 134 message carrying
 * the chosen item as its reply-to. Subclasses change this behaviour through createAdapter,
 * dismiss, close and the protected handlers.
 */
package com.belrazo.binder.category;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.EmptyMeetListener;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

public class CategoryFragment extends QueuedFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, ActionBarProvider {

	/**
	 * Set in onViewCreated, so it is null before the view exists; subclasses that touch it must
	 * call super.onViewCreated first.
	 */
	protected ListView listView;

	/**
	 * Built in onCreate, before the view exists, so onViewCreated can attach it to the list
	 * straight away.
	 */
	protected BinderFilterAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onViewCreated hands the adapter to the list view; subclasses override
		// createAdapter to build a differently configured adapter.
		createAdapter();
		// Registration lasts until onDestroy, so reload events still arrive while the view is torn
		// down; refreshAdapter relies only on the adapter, which outlives the view.
		EventBus.getInstance().register(this);
	}

	protected void createAdapter() {
		adapter = new BinderFilterAdapter(getActivity(), false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}

	@Subscribe
	public void processEvent(Message event) {
		// Only type 142 is handled; every other message type is ignored.
		int msgType = event.getWhat();
		switch (msgType) {
		case 142:
			refreshAdapter();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if (adapter != null) {
			ContactItem item = adapter.getItem(position);
			if (item != null) {
				// The activity is finished before the selection is posted, so listeners receive
				// the chosen item after this screen has started closing.
				dismiss();

				Message msg = new Message(134);
				msg.setReplyTo(item);
				EventBus.getInstance().post(msg);
			}
		}

	}

	protected void renameCategory(String newName, long id) {
		// A null or empty name is dropped without any feedback to the user.
		if (TextUtils.isEmpty(newName)) {
			return;
		}
		// Passes the new name with the category's contact id; this fragment does not reload the
		// list itself but waits for a type 142 message.
		CategoryManager.getInstance().addBinderToCategoryById(id, newName);
	}

	protected void createCategory(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		// The progress HUD stays up until the store calls onPageSelected, which is the only place
		// it is dismissed.
		ProgressHud.show(getActivity(),
				ApplicationDelegate.getString(R.string.Create_Category));
		final BinderStore store = ApplicationDelegate.getClient().getBinderStore();
		// The listener is set before createCategory starts the request, so the result has a
		// receiver.
		store.setListener(new EmptyMeetListener() {
			@Override
			public void onPageSelected(ContactItem binder) {
				ProgressHud.dismiss2();
				// On phones the category screen closes once the new category exists; on other
				// devices it stays open and only the bus message is sent.
				if (AndroidUtils.isPhone(ApplicationDelegate.getContext())) {
					dismiss();
				}
				// The shared store is cleaned up inside the callback, before the selection message
				// is posted.
				store.cleanup();
				Message msg = new Message(134);
				msg.setReplyTo(binder);
				EventBus.getInstance().post(msg);
			}
		});
		store.createCategory(name);
	}

	protected void refreshAdapter() {
		adapter.reload();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_categories, container,
				false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.tableView);
		listView.setOnItemClickListener(this);
		// The adapter already exists from onCreate, so the list shows data as soon as it is
		// attached.
		listView.setAdapter(adapter);

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The cast holds because this listener is only installed on this ListView, whose
				// row menus carry AdapterContextMenuInfo.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int position = info.position;
				if (adapter != null) {
					ContactItem item = adapter.getItem(position);
					// Rows without an id, or that are selected or marked, get no menu; item ids 1
					// and 0 here must match the cases in onContextItemSelected.
					if (item != null && !item.hasNoId() && !item.isSelected() && !item.isMarked()) {
						menu.add(0, 1, 0, R.string.Rename);
						menu.add(0, 0, 0, R.string.Delete);
					}
				}
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Id 0 deletes and id 1 renames; both dialogs re-check the item, so a null row is ignored
		// there.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case 0:
				if (adapter != null) {
					ContactItem cat = adapter.getItem(info.position);
					showDeleteDialog(cat);
				}
				break;
			case 1:
				if (adapter != null) {
					showRenameDialog(adapter.getItem(info.position));
				}
				break;
			default:
				break;
		}

		// The superclass result is returned even after the item has been handled here.
		return super.onContextItemSelected(item);
	}

	@Override
	public ActionBarConfig getActionBarConfig(boolean fullscrn) {
		return new ActionBarConfig() {

			@Override
			public void configure(ActionBarView view) {
				view.setTitle(R.string.Categories);
				view.showRightButtonAsNormal(R.string.Close);
				view.showRightButtonAsImage(R.drawable.create_conversation);
			}

		};
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both text buttons finish the activity; only the image button opens the create dialog.
		if (R.id.btn_left_text == id) {
			dismiss();
		} else if (R.id.btn_right_text == id) {
			dismiss();
		} else if (R.id.btn_right_image == id) {
			showCreateDialog();
		}
	}

	/**
	 * Close this fragment.
	 */
	protected void dismiss() {
		AppUtils.finishActivity(getActivity());
	}

	/**
	 * Back press
	 */
	protected void close() {
		AppUtils.popFragment(getActivity());
	}

	private void showRenameDialog(final ContactItem category) {
		// Repeats the context-menu filter except for the marked check.
		if (category == null || category.hasNoId() || category.isSelected()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.Rename_Category);

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_with_edit, null);
		final EditText editText = (EditText) view
				.findViewById(R.id.editText);
		// The field starts with the current name fully selected, so typing replaces it.
		editText.setText(category.getCategory());
		editText.selectAll();

		dialog.setView(view);
		dialog.setPositiveButton(R.string.Rename,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.hideSoftKeyboard(getActivity(), editText);
						String name = editText.getText().toString();
						// Uses the id captured when the dialog opened, not a fresh lookup.
						renameCategory(name, category.getContactId());
					}
				});

		dialog.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.hideSoftKeyboard(getActivity(), editText);
					}
				});
		final Dialog mCreateCategoryAlert = dialog.create();
		// Asks for the keyboard to show as soon as the dialog appears, so the user can type at
		// once; both buttons hide it again.
		mCreateCategoryAlert.getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mCreateCategoryAlert.show();
	}

	private void showDeleteDialog(final ContactItem category) {
		if (category == null || category.hasNoId() || category.isSelected()) {
			return;
		}

		String delete_category = category.getCategory();
		String message = getString(R.string.Delete_category, delete_category);
		MXAlertDialog.showConfirm(getActivity(), getString(R.string.Category), message, R.string.Delete, new MXAlertDialog.ConfirmCallback() {
			@Override
			public void onConfirm() {
				// As with rename, the list is not reloaded here; it waits for a type 142 message.
				CategoryManager.getInstance().deleteCategory(category);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void showCreateDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.Category_Name);

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_with_edit, null);
		final EditText editText = (EditText) view
				.findViewById(R.id.editText);
		dialog.setView(view);
		dialog.setPositiveButton(R.string.Create,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.hideSoftKeyboard(getActivity(), editText);
						String name = editText.getText().toString();
						// createCategory ignores an empty name, so pressing Create with a blank
						// field just closes the dialog.
						createCategory(name);
					}
				});

		dialog.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.hideSoftKeyboard(getActivity(), editText);
					}
				});
		final Dialog mCreateCategoryAlert = dialog.create();
		mCreateCategoryAlert.getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mCreateCategoryAlert.show();
	}

}
