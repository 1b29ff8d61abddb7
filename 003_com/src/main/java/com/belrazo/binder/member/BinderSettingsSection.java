/*
 * Builds the settings rows for a binder: the push-notification toggle is inserted first into the
 * inherited options section, and buildSections appends a final section whose rows depend on the
 * options value and on the presenter's board state. cellViewForRow styles each row by its id
 * (cover thumbnail, toggle binding, red delete or leave title), and toggle changes come back
 * through onCheckedChanged into the push cell, whose checked state setup() reports.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.category.BinderSettingsAdapter;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.model.UITableHeaderItem;
import com.belrazo.binder.widget.uitableview.view.TableCellLayout;

import java.util.ArrayList;
import java.util.List;

public class BinderSettingsSection extends BinderSettingsAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Never assigned here, so setEditable only changes it if it is set by inherited code.
     */
    private UITableCellItem secondaryCell;
    /**
     * Created only when options is 2; setEditable skips it while null.
     */
    private UITableCellItem duplicateCell;

    /**
     * Created with the object, so it exists before the superclass constructor's rows are extended.
     */
    private UITableCellItem pushNotificationCell = new UITableCellItem();

    /**
     * Disabled rows also lose their disclosure arrow, so enabled state and accessory always change
     * together.
     */
    @Override
    public void setEditable(boolean editable) {
        if (secondaryCell != null) {
            secondaryCell.setEnabled(editable);
            secondaryCell.setAccessory(editable ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
        if (duplicateCell != null) {
            duplicateCell.setEnabled(editable);
            duplicateCell.setAccessory(editable ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
    }

    public BinderSettingsSection(BoardPresenter presenter, int options) {
        super(presenter, options);

        pushNotificationCell.setAccessory(AccessoryType.NONE);
        pushNotificationCell.setTitleResId(R.string.Push_Notification);
        // push notification cell type
        pushNotificationCell.setId(4);

        // If the superclass left no options section, one is created and registered in sections so
        // the toggle still has a place.
        if (optionsSection == null) {
            optionsSection = new ArrayList<>();
            sections.add(optionsSection);
        }
        // Index 0 puts the toggle above any rows the superclass already put in the options
        // section.
        optionsSection.add(0, pushNotificationCell);

        boolean editmode = false;
        if (presenter != null && presenter.isBoardActive())
            editmode = true;

        buildSections(presenter, options);
    }

    /**
     * Appends one section at the end of sections; with a null presenter nothing is added.
     */
    private void buildSections(BoardPresenter presenter, int options) {
        if (presenter == null)
            return;
        UITableCellItem item = null;
        List<UITableCellItem> section = new ArrayList<>();

        if (options == 2) {
            duplicateCell = new UITableCellItem();
            duplicateCell.setTitleResId(R.string.Duplicate_Binder);
            duplicateCell.setId(7);
            // The duplicate row is enabled and shows a disclosure arrow only when the presenter
            // can write.
            duplicateCell.setEnabled(presenter.canWrite());
            duplicateCell.setAccessory(presenter.canWrite() ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
            section.add(duplicateCell);

            item = new UITableCellItem();
            if (presenter.isBoardActive()) {
                item.setTitleResId(R.string.Delete_this_binder);
                item.setId(8);
                section.add(item);
            } else {
                // For an inactive board a Leave row, id 8, is shown only when there is a current
                // user who is not a team board; otherwise the section holds just the duplicate
                // row.
                boolean bLeave = true;
                if (presenter.getCurrentUser() == null) {
                    bLeave = false;
                } else if (presenter.getCurrentUser().isTeamBoard()) {
                    bLeave = false;
                }
                if (bLeave) {
                    item.setTitleResId(R.string.Leave_this_binder);
                    item.setId(8);
                    section.add(item);
                }
            }
        } else {
            // Any options value other than 2 gives a single chat row with id 9, titled Delete or
            // Leave depending on whether the board is active.
            item = new UITableCellItem();
            if (presenter.isBoardActive()) {
                item.setTitleResId(R.string.Delete_Chat);
            } else {
                item.setTitleResId(R.string.Leave_Chat);
            }
            item.setId(9);
            section.add(item);
        }
        sections.add(section);
    }

    @Override
    public UITableHeaderItem headerItemForGroup(Context context, IndexPath cell) {
        return new UITableHeaderItem();
    }

    @Override
    public TableCellLayout cellViewForRow(Context context, IndexPath item, UITableCellItem model, TableCellLayout v) {
        TableCellLayout view = super.cellViewForRow(context, item, model, v);
        view.setEnabled(model.isEnabled());
        int type = getItemId(item);

        switch (type) {
            // cover image cell
            case 2:
            {
                // The thumbnail is redrawn only when the model reports a change; an empty image
                // path falls back to a built-in drawable chosen by the tag's isArchived result.
                if (model.hasChanged()) {
                    boolean isTeam = false;
                    Object value = model.getTag();
                    if (value instanceof BoardItem3) {
                        BoardItem3 tem = (BoardItem3)value;
                        isTeam = tem.isArchived();
                    }
                    if (TextUtils.isEmpty(model.getRightImgPath())) {
                        view.setRightImage(isTeam ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image);
                    } else {
                        view.getRightImageView().setVisibility(View.VISIBLE);
                        ImageLoader.loadTeamThumbnail(view.getRightImageView(), model.getRightImgPath(), isTeam);
                    }
                }
            }
            break;

            case 4: {
                // The tag carries the IndexPath so onCheckedChanged can recover the cell type.
                // Recycled views get their tag replaced here.
                view.getCheckBox().setTag(item);
                view.getCheckBox().setOnCheckedChangeListener(this);
                view.setChecked(model.isChecked());
            }
            break;

            // delete / leave binder cell
            case 8:
                view.getTitleView().setTextColor(Color.RED);
                break;

            // Bound like the push toggle, but onCheckedChanged writes back only type 4, so changes
            // on this row reach no model here.
            case 10: {
                view.getCheckBox().setTag(item);
                view.getCheckBox().setOnCheckedChangeListener(this);
                view.setChecked(model.isChecked());
            }
            break;
        }
        return view;
    }

    /**
     * Reports the push toggle's checked state; isCloseOnDone treats true as editable.
     */
    public boolean setup() {
        if (pushNotificationCell != null) {
            return pushNotificationCell.isChecked();
        }
        return false;
    }

    public void setPushChecked(boolean value) {
        if (pushNotificationCell != null) {
            pushNotificationCell.setChecked(value);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The IndexPath stored on the checkbox in cellViewForRow gives the row type without
        // looking up the view's position.
        IndexPath indexPath = (IndexPath) buttonView.getTag();
        int type = getItemId(indexPath);

        if (type == 4) {
            setPushChecked(isChecked);
        }
    }
}
