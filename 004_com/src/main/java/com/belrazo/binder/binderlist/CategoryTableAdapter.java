/*
 * Builds the rows of a board settings table and draws them into TableCellLayout cells. The
 * constructor builds one section, unless the current user has read-only access, in which case the
 * table has no groups. In modes 1 and 2 with an active board, that section holds a title row (id
 * 1) and a cover row (id 2), and a binder email row (id 11) is added when branding enables it.
 * Text typed into the title row is copied into titleItem, which getTitle reads, and setCover
 * attaches the board and image path that the cover row draws.
 */
package com.belrazo.binder.binderlist;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableHeaderView;
import com.belrazo.binder.widget.uitableview.adapter.BaseTableAdapter;
import com.belrazo.binder.widget.uitableview.view.TableCellLayout;

import java.util.ArrayList;
import java.util.List;

public class CategoryTableAdapter extends BaseTableAdapter<TableCellLayout> {

	protected List<List<UITableCellItem>> sections = new ArrayList<List<UITableCellItem>>();
	protected List<UITableCellItem> firstSection;
	protected List<UITableCellItem> secondSection;

	private UITableCellItem titleItem;
	private UITableCellItem subtitleItem;
	private UITableCellItem coverItem;
	private UITableCellItem emailItem;

	/**
	 * Only modes 1 and 2 add the title and cover rows; any other value leaves both null.
	 */
	private int mode;

	public CategoryTableAdapter(BoardPresenter controller, int mode) {
		this.mode = mode;

		// A null controller is not treated as read-only: a section is still built, holding at most
		// the email row.
		if(controller != null && controller.getCurrentUser().getBoardAccess() == BinderTypes.BoardAccess.BOARD_READ) {
			// view only mode, ignore
		} else {
			buildSections(controller);
			setupExtras();
		}
	}

	private void buildSections(BoardPresenter controller) {
		if(controller != null && controller.getCurrentUser().getBoardAccess() == BinderTypes.BoardAccess.BOARD_READ) {
		    return;
	    }
		firstSection = new ArrayList<UITableCellItem>();
		if(controller != null && controller.isBoardActive()) {
			switch (this.mode) {
				case 1:
				case 2:
					titleItem = new UITableCellItem();
					titleItem.setId(1);
					titleItem.setAccessory(AccessoryType.NONE);
					// Archived boards get the Team_Name label and all others get Topic.
					boolean isTeamChat = controller.getBoard().isArchived();
					titleItem.setTitle(ApplicationDelegate.getString(isTeamChat ? R.string.Team_Name : R.string.Topic));
					firstSection.add(titleItem);

					coverItem = new UITableCellItem();
					coverItem.setId(2);
					coverItem.setTitleResId(R.string.Cover_Image);
					firstSection.add(coverItem);
					break;
				default:
					break;
			}
		}

		if(BrandingConfig.getInstance().isShowBinderEmail()) {
			emailItem = new UITableCellItem();
			emailItem.setId(11);
			emailItem.setTitleResId(R.string.Binder_Email_Address);
			firstSection.add(emailItem);
		}

		sections.add(firstSection);
	}

	private void setupExtras() {
		if (this.mode == 2) {
		}
	}

	public String getTitle() {
		// Returns the text typed into the title row, or an empty string when no title row exists.
		if(titleItem != null){
			return titleItem.getSubtitle();
		}
		return "";
	}

	public void setTitle(String title) {
		if(this.titleItem != null) {
			this.titleItem.setSubtitle(title);
		}
	}

	@Override
	public int getItemId(IndexPath indexPath) {
		// Headers, null paths and empty sections give -1, which matches no case in
		// cellViewForRow's switch.
		if(indexPath == null || indexPath.isHeader()) {
			return -1;
		}

		int group = indexPath.getGroup();
		int row = indexPath.getRow();
		List<UITableCellItem> section = sections.get(group);
		if(section != null && !section.isEmpty()) {
			UITableCellItem item = section.get(row);
			return item.getId();
		}

		return -1;
	}

	private UITableCellItem getItem(IndexPath indexPath) {
		if(indexPath == null || indexPath.isHeader()) {
			return null;
		}

		int group = indexPath.getGroup();
		int row = indexPath.getRow();
		List<UITableCellItem> section = sections.get(group);
		if(section != null && !section.isEmpty()) {
			return section.get(row);
		}

		return null;
	}

	@Override
	public int numberOfGroups() {
		return sections.size();
	}

	@Override
	public int numberOfRows(int section) {
		List<UITableCellItem> rows = sections.get(section);
		// A null section counts as zero rows.
		return rows == null ? 0 : rows.size();
	}

	@Override
	public UITableHeaderItem headerItemForGroup(Context context, IndexPath indexPath) {
		UITableHeaderItem headerInfo = new UITableHeaderItem();

		if (indexPath.getGroup() == 0) {
		}

		return headerInfo;
	}

	@Override
	public UITableCellItem cellItemForRow(Context context, IndexPath indexPath) {
		return getItem(indexPath);
	}

	@Override
	public UITableHeaderView headerViewForGroup(Context context, IndexPath indexPath, UITableHeaderItem headerInfo, UITableHeaderView cell) {
		UITableHeaderView headerView = cell;
		if(cell == null) {
			headerView = new UITableHeaderView(context, indexPath);
		}
		headerView.setTitle(headerInfo.getTitle());

		return headerView;
	}

	@Override
	public TableCellLayout cellViewForRow(Context context, IndexPath indexPath, UITableCellItem rowItem, TableCellLayout cell) {
		// The item id selects the special handling in the switch below; a recycled cell is reused,
		// and otherwise a new one is created.
		int type = getItemId(indexPath);
		TableCellLayout cellView = cell;
		if(cell == null) {
			cellView = new TableCellLayout(context, indexPath);
		}

		int resId = rowItem.getTitleResId();
		// Title, subtitle and right image are redrawn only when the item reports a change, and a
		// nonzero title resource takes precedence over the title text.
		if(rowItem.hasChanged()) {
			if(resId != 0) {
				cellView.setTitle(resId);
			} else {
				cellView.setTitle(rowItem.getTitle());
			}

			cellView.setSubtitle2(rowItem.getSubtitleResId());

			if(TextUtils.isEmpty(rowItem.getRightImgPath())) {
				cellView.setRightImage(0);
			} else {
				// The team flag comes from a BoardItem3 tag, such as the one setCover sets; any
				// other tag draws a non-team thumbnail.
				boolean isTeam = false;
				Object object = rowItem.getTag();

				if (object instanceof BoardItem3) {
					BoardItem3 boarditem = (BoardItem3) object;
					isTeam = boarditem.isArchived();					
				}

				cellView.getRightImageView().setVisibility(View.VISIBLE);
				ImageLoader.loadTeamThumbnail(cellView.getRightImageView(), rowItem.getRightImgPath(), isTeam);

			}
		}

		switch (type) {
		case 1:
			// Each bind of the title row adds a watcher that copies every edit into titleItem's
			// subtitle, which getTitle then returns.
			cellView.setEditableSubtitle(rowItem.getSubtitle());
			cellView.getEditableSubtitleView().addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					titleItem.setSubtitle(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			break;
		case 3:
			cellView.setSubtitle(subtitleItem.getSubtitle());
			break;
		default:
			break;
		}

		// The accessory is set on every bind, whether or not the item reports a change.
		cellView.setAccessory(rowItem.getAccessory());

		return cellView;
	}

	public void setSubtitle(String subtitle) {
		if(subtitleItem != null)
			this.subtitleItem.setSubtitle(subtitle);
	}

	/**
	 * Does nothing when no cover row was built; otherwise the board becomes the tag that
	 * cellViewForRow checks for an archived board.
	 */
	public void setCover(BoardItem3 binderItem, String coverUrl) {
		if (coverItem != null) {
			coverItem.setTag(binderItem);
			coverItem.setRightImgPath(coverUrl);
		}
	}

}
