/*
 * Immutable index of one table entry, holding its adapter position, its group and row, and the
 * group and row counts used for first/last checks. A row of -1 marks a group header, which the
 * three-argument constructor builds with a row count of zero.
 */
package com.belrazo.binder.widget.uitableview.c;

public class CellItem {

	private final int group;
	private final int row;
	private final int position; // The adapter view index/position

	private final int groupCount;
	private final int rowCount;

	public CellItem(int position, int group, int groupCount) {
		this(position, group, -1, groupCount, 0);
	}

	public CellItem(int position, int group, int row, int groupCount, int rowCount) {
		this.position = position;
		this.group = group;
		this.row = row;
		this.groupCount = groupCount;
		this.rowCount = rowCount;
	}

	public int getGroup() {
		return group;
	}

	public int getRow() {
		return row;
	}

	public int getRowCount() {
		return rowCount;
	}

	public boolean isHeader() {
		return row == -1;
	}

	public boolean isLastGroup() {
		return group == groupCount - 1;
	}

	public boolean isFirstRow() {
		return row == 0;
	}

	/**
	 * For a header, row -1 and row count 0 give -1 == 0 - 1, so this is true.
	 */
	public boolean isLastRow() {
		return row == rowCount - 1;
	}

	public boolean isLastCell() {
		return isLastGroup() && isLastRow();
	}

	/**
	 * Returns true for the same object. Otherwise returns false when this is the first or last row
	 * and ip is not. Otherwise returns true only when ip is neither a first nor a last row.
	 */
	public boolean isAdjacentTo(CellItem ip) {
		if (ip == null) {
			return false;
		}
		if (ip == this) {
			return true;
		}
		if ((isFirstRow() && !ip.isFirstRow()) || (isLastRow() && !ip.isLastRow())) {
			return false;
		}
		return !ip.isFirstRow() && !ip.isLastRow();
	}

	@Override
	public String toString() {
		return "IndexPath [position=" + position + ", group=" + group + "/" + groupCount + ", row=" + row
		        + "/" + rowCount + "]";
	}

}
