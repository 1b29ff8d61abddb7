package com.belrazo.binder.binderlist;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.widget.uitableview.adapter.BaseTableAdapter;
import com.belrazo.binder.widget.uitableview.c.AccessoryType;
import com.belrazo.binder.widget.uitableview.c.CellItem;
import com.belrazo.binder.widget.uitableview.model.HeaderInfo;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.view.TableCell;
import com.belrazo.binder.widget.uitableview.view.TableHeaderCell;

import java.util.ArrayList;
import java.util.List;

public class CategoryTableAdapter extends BaseTableAdapter<TableCell> {

	protected List<List<CellItem>> sections = new ArrayList<List<CellItem>>();
	protected List<CellItem> firstSection;
	protected List<CellItem> secondSection;

	private CellItem titleItem;
	private CellItem subtitleItem;
	private CellItem coverItem;
	private CellItem emailItem;

	private int mode;

	public CategoryTableAdapter(BinderController controller, int mode) {
		this.mode = mode;

		// For a view-only user no sections are built, so the table has zero sections and
		// getTitle() returns "".
		if(controller != null && controller.getCurrentUser().isViewOnly()) {
			// view only mode, ignore
		} else {
			buildSections(controller);
			setupExtras();
		}
	}

	private void buildSections(BinderController controller) {
		if(controller != null && controller.getCurrentUser().isViewOnly()) {
		    return;
	    }
		firstSection = new ArrayList<CellItem>();
		// Title and cover rows exist only when the controller can edit and the mode is 1 or 2. The
		// email row depends only on branding. firstSection is always added, even when empty.
		if(controller != null && controller.canEdit()) {
			switch (this.mode) {
				case 1:
				case 2:
					titleItem = new CellItem();
					titleItem.setType(1);
					titleItem.setAccessory(AccessoryType.NONE);
					boolean isTeamChat = controller.getBoardInfo().isTeamChat();
					titleItem.setTitle(ApplicationDelegate.getString(isTeamChat ? R.string.Team_Name : R.string.Topic));
					firstSection.add(titleItem);

					coverItem = new CellItem();
					coverItem.setType(2);
					coverItem.setTitleResId(R.string.Cover_Image);
					firstSection.add(coverItem);
					break;
				default:
					break;
			}
		}

		if(BrandingConfig.getInstance().isShowBinderEmail()) {
			emailItem = new CellItem();
			emailItem.setType(11);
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
		if(titleItem != null){
			return titleItem.getValue();
		}
		return "";
	}

	public void setTitle(String title) {
		if(this.titleItem != null) {
			this.titleItem.setValue(title);
		}
	}

	@Override
	public int getCellType(IndexPath indexPath) {
		if(indexPath == null || indexPath.isHeader()) {
			return -1;
		}

		int s = indexPath.getSection();
		int r = indexPath.getRow();
		List<CellItem> section = sections.get(s);
		// An empty section yields -1. A row index beyond the section size throws, because get() is
		// unchecked.
		if(section != null && !section.isEmpty()) {
			CellItem item = section.get(r);
			return item.getType();
		}

		return -1;
	}

	private CellItem getItem(IndexPath indexPath) {
		if(indexPath == null || indexPath.isHeader()) {
			return null;
		}

		int s = indexPath.getSection();
		int r = indexPath.getRow();
		List<CellItem> section = sections.get(s);
		if(section != null && !section.isEmpty()) {
			return section.get(r);
		}

		return null;
	}

	@Override
	public int getSectionCount() {
		return sections.size();
	}

	@Override
	public int getRowCount(int section) {
		List<CellItem> i = sections.get(section);
		return i == null ? 0 : i.size();
	}

	@Override
	public HeaderInfo getHeaderInfo(Context mContext, IndexPath indexPath) {
		HeaderInfo headerInfo = new HeaderInfo();

		if (indexPath.getSection() == 0) {
		}

		return headerInfo;
	}

	@Override
	public CellItem getCellItem(Context context, IndexPath indexPath) {
		CellItem item = getItem(indexPath);
		return item;
	}

	@Override
	public TableHeaderCell getHeaderView(Context context, IndexPath indexPath, HeaderInfo headerInfo, TableHeaderCell cell) {
		TableHeaderCell c = cell;
		if(cell == null) {
			c = new TableHeaderCell(context, indexPath);
		}
		c.setTitle(headerInfo.getTitle());

		return c;
	}

	@Override
	public TableCell getCellView(Context context, IndexPath indexPath, CellItem rowItem, TableCell cell) {
		int type = getCellType(indexPath);
		TableCell c = cell;
		if(cell == null) {
			c = new TableCell(context, indexPath);
		}

		int resId = rowItem.getTitleResId();
		// Title, subtitle and image are rebound only when the item reports a change. The
		// type-specific value and the accessory are set on every call.
		if(rowItem.hasChanged()) {
			// A title resource id of 0 means the literal title text is used.
			if(resId != 0) {
				c.setTitle(resId);
			} else {
				c.setTitle(rowItem.getTitle());
			}

			c.setSubtitle2(rowItem.getSubtitle2());

			if(TextUtils.isEmpty(rowItem.getImageUrl())) {
				c.setRightImage(0);
			} else {
				boolean mIsSharedBinder = false;
				Object object = rowItem.getData();

				if (object instanceof BoardItem) {
					BoardItem boarditem = (BoardItem) object;
					// Archived state is passed to the image loader as its flag.
					mIsSharedBinder = boarditem.isArchived();					
				}

				c.getRightImageView().setVisibility(View.VISIBLE);
				ImageLoader.loadImage(c.getRightImageView(), rowItem.getImageUrl(), mIsSharedBinder);

			}
		}

		switch (type) {
		case 1:
			c.setEditableSubtitle(rowItem.getValue());
			c.getEditableSubtitleView().addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Typed text is written back to titleItem, so getTitle() returns the edited
					// value.
					titleItem.setValue(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			break;
		case 3:
			c.setSubtitle(subtitleItem.getValue());
			break;
		default:
			break;
		}

		c.setAccessory(rowItem.getAccessory());

		return c;
	}

	public void setSubtitle(String subtitle) {
		if(subtitleItem != null)
			this.subtitleItem.setValue(subtitle);
	}

	public void setCover(BoardItem binderItem, String coverUrl) {
		// Does nothing when no cover row was built.
		if (coverItem != null) {
			coverItem.setData(binderItem);
			coverItem.setImageUrl(coverUrl);
		}
	}

}
