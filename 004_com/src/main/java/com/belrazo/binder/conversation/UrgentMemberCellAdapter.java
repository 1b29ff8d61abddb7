/*
 * Renders rows as CategoryTableAdapter does, then turns the title red on any row whose item id
 * from getItemId is 9, leaving other rows as the parent made them.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.graphics.Color;

import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.binderlist.CategoryTableAdapter;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.widget.uitableview.view.TableCellLayout;

public class UrgentMemberCellAdapter extends CategoryTableAdapter {

    public UrgentMemberCellAdapter(BoardPresenter controller, int nType) {
        super(controller, nType);

    }

    @Override
    public TableCellLayout cellViewForRow(Context context, IndexPath indexPath, UITableCellItem cellInfo, TableCellLayout cellView) {
        // The parent builds or reuses the cell first, so only the title color is changed on top of
        // it.
        TableCellLayout cell = super.cellViewForRow(context, indexPath, cellInfo, cellView);
        int nType = super.getItemId(indexPath);

        switch (nType) {
            case 9:
                cell.getTitleView().setTextColor(Color.RED);
                break;
            default:
                break;
        }
        return cell;
    }
}
