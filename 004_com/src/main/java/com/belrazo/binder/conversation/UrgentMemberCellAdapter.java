package com.belrazo.binder.conversation;

import android.content.Context;
import android.graphics.Color;

import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.member.MemberListAdapter;
import com.belrazo.binder.widget.uitableview.c.CellInfo;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.view.TableCellView;

/**
 * Member list whose rows of item type 9 are drawn with a red title.
 */
public class UrgentMemberCellAdapter extends MemberListAdapter {

    public UrgentMemberCellAdapter(BinderController controller, int nType) {
        super(controller, nType);

    }

    @Override
    public TableCellView createCellView(Context context, IndexPath indexPath, CellInfo cellInfo, TableCellView cellView) {
        TableCellView cell = super.createCellView(context, indexPath, cellInfo, cellView);
        int nType = super.getItemType(indexPath);

        switch (nType) {
            case 9:
                cell.getTitleView().setTextColor(Color.RED);
                break;
            // All other rows keep the colour from the parent's cell.
            default:
                break;
        }
        return cell;
    }
}
