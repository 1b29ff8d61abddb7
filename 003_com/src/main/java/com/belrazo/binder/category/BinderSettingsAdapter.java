/*
 * Builds a settings table with one section of rows taken from a BoardPresenter: a title row and a
 * cover-image row for modes 1 and 2 of an active board, plus an email-address row when a feature
 * flag allows it. Each row is a UITableCellItem, and its id selects the cell behaviour in
 * cellViewForRow. The title row's subtitle is edited in place through a text watcher and read back
 * by getTitleText. setBoard fills in the cover row's image.
 */
package com.belrazo.binder.category;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewAdapter;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView;
import com.belrazo.binder.widget.uitableview.view.TableCellLayout;

import java.util.ArrayList;
import java.util.List;

public class BinderSettingsAdapter extends UITableViewAdapter<TableCellLayout> {
	/**
	 * Only modes 1 and 2 create the title and cover rows. In any other mode getTitleText returns
	 * an empty string and the setters do nothing.
	 */
	private int mode;

	protected List<List<UITableCellItem>> sections = new ArrayList<List<UITableCellItem>>();

	protected UITableCellItem titleItem;
	private UITableCellItem nameItem;
	protected UITableCellItem coverItem;
	private UITableCellItem emailItem;

	public void setEditable(boolean editable) {
	}

	protected List<UITableCellItem> basicSection;
	protected List<UITableCellItem> optionsSection;

	/**
	 * initSections must fill the sections list before the table asks for groups or rows.
	 */
	public BinderSettingsAdapter(BoardPresenter presenter, int mode) {
		this.mode = mode;
		initSections(presenter);
		setup();
	}

	private void initSections(BoardPresenter presenter) {
		basicSection = new ArrayList<UITableCellItem>();
		buildItems(presenter);

		// The email row is added after the built rows, so it comes last. With no presenter or an
		// inactive board, it is the only row.
		if (FeatureFlags.getInstance().isShowBinderEmailAddress()) {
			emailItem = new UITableCellItem();
			emailItem.setId(11);
			emailItem.setTitleResId(R.string.Binder_Email_Address);
			basicSection.add(emailItem);
		}

		sections.add(basicSection);
	}

	protected void buildItems(BoardPresenter presenter) {
		if (null == presenter) {
			return;
		}
		// With no presenter or an inactive board, no title or cover row is created.
		if (!presenter.isBoardActive()) {
			return;
		}

		switch (mode) {
		case 1:
		case 2: {
			titleItem = new UITableCellItem();
			titleItem.setId(1);
			titleItem.setAccessory(AccessoryType.NONE);
			// The label is the Team Name string for archived boards and Topic for all others.
			titleItem.setTitle(ApplicationDelegate.getString(presenter.getBoard().isArchived() ? R.string.Team_Name
					: R.string.Topic));
			basicSection.add(titleItem);

			coverItem = new UITableCellItem();
			coverItem.setId(2);
			coverItem.setTitleResId(R.string.Cover_Image);
			basicSection.add(coverItem);
			break;
		}
		}
	}

	public String getTitleText() {
		if (titleItem != null) {
			return titleItem.getSubtitle();
		} else {
			return "";
		}
	}

	public void setTitleText(String title) {
		if (titleItem != null)
			titleItem.setSubtitle(title);
	}

	public void setNameText(String order) {
		if (nameItem != null) {
			nameItem.setSubtitle(order);
		}
	}

	/**
	 * Stores the board as the cover row's tag and the URI as its right-image path. Nothing happens
	 * if no cover row was built.
	 */
	public void setBoard(BoardItem3 board, String coverUri) {
		if (coverItem != null) {
			coverItem.setTag(board);
			coverItem.setRightImgPath(coverUri);
		}
	}

	private void setup() {
		if (mode == 2) {
		}
	}

	// =======================================================================================
	// Adapter implementations
	// =======================================================================================

	@Override
	public int getItemId(IndexPath cell) {
		// Headers, null paths and empty or null sections map to -1. Otherwise the row's own id is
		// returned: 1, 2 or 11 for the rows built here.
		if (cell == null || cell.isHeader())
			return -1;

		int section = cell.getGroup();
		int row = cell.getRow();
		List<UITableCellItem> s = sections.get(section);
		if (null == s || s.isEmpty())
			return -1;

		return s.get(row).getId();
	}

	private UITableCellItem getItemAt(IndexPath cell) {
		if (cell == null || cell.isHeader())
			return null;

		int section = cell.getGroup();
		int row = cell.getRow();
		List<UITableCellItem> s = sections.get(section);
		if (null == s || s.isEmpty())
			return null;

		return s.get(row);
	}

	@Override
	public int numberOfGroups() {
		// initSections adds a single section, so this count comes from that one list.
		return sections.size();
	}

	@Override
	public int numberOfRows(int section) {
		List<UITableCellItem> s = sections.get(section);
		if (s == null) {
			return 0;
		}
		return s.size();
	}

	@Override
	public UITableHeaderItem headerItemForGroup(Context context, IndexPath cell) {
		// Returns a header with no fields set; headerViewForGroup shows whatever title it carries.
		UITableHeaderItem info = new UITableHeaderItem();
		if (cell.getGroup() == 0) {
		}
		return info;
	}

	@Override
	public UITableCellItem cellItemForRow(Context context, IndexPath cell) {
		return this.getItemAt(cell);
	}

	@Override
	public UITableHeaderView headerViewForGroup(Context context, IndexPath cell, UITableHeaderItem info,
			UITableHeaderView convertView) {
		UITableHeaderView tview = null;
		if (convertView == null) {
			tview = new UITableHeaderView(context, cell);
		} else {
			tview = convertView;
		}
		tview.setTitle(info.getTitle());
		return tview;
	}

	@Override
	public TableCellLayout cellViewForRow(Context context, IndexPath cell, UITableCellItem item,
			TableCellLayout convertView) {
		int type = getItemId(cell);
		TableCellLayout cview;
		if (convertView == null) {
			cview = new TableCellLayout(context, cell);
		} else {
			cview = convertView;
		}

		int titleRes = item.getTitleResId();
		// The title, subtitle and right image are set only when the item reports a change. A title
		// resource id other than 0 takes priority over the plain title string.
		if (item.hasChanged()) {
			if (titleRes != 0) {
				cview.setTitle(titleRes);
			} else {
				cview.setTitle(item.getTitle());
			}

			cview.setSubtitle2(item.getSubtitleResId());

			// An empty path clears the right image. Otherwise the view is made visible and the
			// thumbnail is loaded into it.
			if (TextUtils.isEmpty(item.getRightImgPath())) {
				cview.setRightImage(0);
			} else {
				cview.getRightImageView().setVisibility(View.VISIBLE);
				ImageLoader.loadTeamThumbnail(cview.getRightImageView(), item.getRightImgPath(), false);
			}
		}

		// The row id, not its position, chooses any extra behaviour. Id 1 gets an editable
		// subtitle, id 3 shows nameItem's subtitle, and other ids get neither.
		switch (type) {
		case 1: {
			cview.setEditableSubtitle(item.getSubtitle());
			cview.getEditableSubtitleView().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each change is copied into titleItem, so getTitleText returns the typed text
					// without reading the view.
					titleItem.setSubtitle(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			break;
		}
		case 3: {
			cview.setSubtitle(nameItem.getSubtitle());
			break;
		}
		}
		cview.setAccessory(item.getAccessory());
		return cview;
	}
}
