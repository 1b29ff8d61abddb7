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
import com.belrazo.binder.widget.uitableview.a.TableViewAdapter;
import com.belrazo.binder.widget.uitableview.c.AccessoryType;
import com.belrazo.binder.widget.uitableview.c.CellInfo;
import com.belrazo.binder.widget.uitableview.c.CellItem;
import com.belrazo.binder.widget.uitableview.c.TableCellModel;
import com.belrazo.binder.widget.uitableview.view.TableCellLayout;
import com.belrazo.binder.widget.uitableview.view.TableTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings table with a single section. Modes 1 and 2 add title and cover rows. The email row is
 * added last, only when email is enabled, so the section can be empty.
 */
public class BinderSettingsAdapter extends TableViewAdapter<TableCellLayout> {
	private int mode;

	protected List<List<TableCellModel>> sections = new ArrayList<List<TableCellModel>>();

	protected TableCellModel titleItem;
	private TableCellModel nameItem;
	protected TableCellModel coverItem;
	private TableCellModel emailItem;

	public void setEditable(boolean editable) {
	}

	protected List<TableCellModel> basicSection;
	protected List<TableCellModel> optionsSection;

	/**
	 * Rows are built here from the presenter and the mode.
	 */
	public BinderSettingsAdapter(BoardPresenter presenter, int mode) {
		this.mode = mode;
		initSections(presenter);
		setup();
	}

	private void initSections(BoardPresenter presenter) {
		basicSection = new ArrayList<TableCellModel>();
		buildItems(presenter);

		if (FeatureFlags.getInstance().isShowBinderEmailAddress()) {
			emailItem = new TableCellModel();
			emailItem.setCellType(11);
			emailItem.setTitleRes(R.string.Binder_Email_Address);
			basicSection.add(emailItem);
		}

		sections.add(basicSection);
	}

	/**
	 * A null presenter or an inactive board adds no title or cover row, which leaves titleItem and
	 * coverItem null.
	 */
	protected void buildItems(BoardPresenter presenter) {
		if (null == presenter) {
			return;
		}
		if (!presenter.isBoardActive()) {
			return;
		}

		switch (mode) {
		case 1:
		case 2: {
			titleItem = new TableCellModel();
			titleItem.setCellType(1);
			titleItem.setAccessory(AccessoryType.NONE);
			// Archived boards label the title row with the team name string; others use the topic
			// string.
			titleItem.setTitle(ApplicationDelegate.getString(presenter.getBoard().isArchived() ? R.string.Team_Name
					: R.string.Topic));
			basicSection.add(titleItem);

			coverItem = new TableCellModel();
			coverItem.setCellType(2);
			coverItem.setTitleRes(R.string.Cover_Image);
			basicSection.add(coverItem);
			break;
		}
		}
	}

	/**
	 * Returns an empty string when there is no title row.
	 */
	public String getTitleText() {
		if (titleItem != null) {
			return titleItem.getEditableText();
		} else {
			return "";
		}
	}

	public void setTitleText(String title) {
		if (titleItem != null)
			titleItem.setEditableText(title);
	}

	public void setNameText(String order) {
		if (nameItem != null) {
			nameItem.setEditableText(order);
		}
	}

	/**
	 * Has no effect when the mode built no cover row.
	 */
	public void setBoard(BoardItem3 board, String coverUri) {
		if (coverItem != null) {
			coverItem.setBoard(board);
			coverItem.setImageUrl(coverUri);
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
	public int getCellType(CellItem cell) {
		// Returns -1 for a null or invalid cell, or for an empty section.
		if (cell == null || cell.isInvalid())
			return -1;

		int section = cell.getSection();
		int row = cell.getRow();
		List<TableCellModel> s = sections.get(section);
		if (null == s || s.isEmpty())
			return -1;

		return s.get(row).getCellType();
	}

	private TableCellModel getItemAt(CellItem cell) {
		if (cell == null || cell.isInvalid())
			return null;

		int section = cell.getSection();
		int row = cell.getRow();
		List<TableCellModel> s = sections.get(section);
		if (null == s || s.isEmpty())
			return null;

		return s.get(row);
	}

	@Override
	public int getSectionCount() {
		return sections.size();
	}

	@Override
	public int getRowCount(int section) {
		List<TableCellModel> s = sections.get(section);
		if (s == null) {
			return 0;
		}
		return s.size();
	}

	@Override
	public CellInfo createCellInfo(Context context, CellItem cell) {
		CellInfo info = new CellInfo();
		if (cell.getSection() == 0) {
		}
		return info;
	}

	@Override
	public TableCellModel getCellModel(Context context, CellItem cell) {
		return this.getItemAt(cell);
	}

	@Override
	public TableTitleView bindHeaderView(Context context, CellItem cell, CellInfo info,
			TableTitleView convertView) {
		TableTitleView tview = null;
		if (convertView == null) {
			tview = new TableTitleView(context, cell);
		} else {
			tview = convertView;
		}
		tview.setTitle(info.getTitle());
		return tview;
	}

	@Override
	public TableCellLayout bindCellView(Context context, CellItem cell, TableCellModel item,
			TableCellLayout convertView) {
		int type = getCellType(cell);
		TableCellLayout cview;
		if (convertView == null) {
			cview = new TableCellLayout(context, cell);
		} else {
			cview = convertView;
		}

		int titleRes = item.getTitleRes();
		// Title, subtitle and image are rebound only when the model reports a change.
		if (item.hasChanged()) {
			// A non-zero resource id takes precedence over the plain title text.
			if (titleRes != 0) {
				cview.setTitle(titleRes);
			} else {
				cview.setTitle(item.getTitle());
			}

			cview.setSubtitle2(item.getDetailText());

			// An empty URL clears the right image. Otherwise the thumbnail is loaded into it.
			if (TextUtils.isEmpty(item.getImageUrl())) {
				cview.setRightImage(0);
			} else {
				cview.getRightImageView().setVisibility(View.VISIBLE);
				ImageLoader.loadTeamThumbnail(cview.getRightImageView(), item.getImageUrl(), false);
			}
		}

		switch (type) {
		case 1: {
			cview.setEditableSubtitle(item.getEditableText());
			cview.getEditableSubtitleView().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Typing writes straight back into titleItem, which is what getTitleText
					// returns.
					titleItem.setEditableText(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			break;
		}
		case 3: {
			cview.setSubtitle(nameItem.getEditableText());
			break;
		}
		}
		cview.setAccessory(item.getAccessory());
		return cview;
	}
}
