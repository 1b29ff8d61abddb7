package com.belrazo.binder.ui.widget.uitableview.model;

/**
 * Where an item stands in a grouped table: its position in the flat list, its group and its row in
 * the group (-1 for the group's header), with the numbers of groups and of rows in its group.
 */
public class IndexPath {

    private final int position;
    private final int group;
    private final int row;
    private final int groupsCount;
    private final int rowsCount;

    public IndexPath(int position, int group, int row, int groupsCount, int rowsCount) {
        this.position = position;
        this.group = group;
        this.row = row;
        this.groupsCount = groupsCount;
        this.rowsCount = rowsCount;
    }

    public IndexPath(IndexPath indexPath) {
        this(indexPath.position, indexPath.group, indexPath.row, indexPath.groupsCount, indexPath.rowsCount);
    }

    public int getPosition() {
        return position;
    }

    public int getGroup() {
        return group;
    }

    public int getRow() {
        return row;
    }

    public int getGroupsCount() {
        return groupsCount;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public boolean isHeader() {
        return row < 0;
    }

    public boolean isFirstCellOfGroup() {
        return row == 0;
    }

    /**
     * The last row of its group.
     */
    public boolean isLastCell() {
        return row == rowsCount - 1;
    }
}
