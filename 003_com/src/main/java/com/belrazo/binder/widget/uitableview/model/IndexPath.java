package com.belrazo.binder.widget.uitableview.model;

/**
 * Where a cell stands in a table: whether it is a section header, its section among the
 * sections, its row among the rows of that section. The cell picks its background (single,
 * top, middle, bottom) and the spacing under it from this.
 */
public class IndexPath {
    private final int header;
    private final int section;
    private final int row;
    private final int sectionCount;
    private final int rowCount;

    /**
     * @param header non-zero for a section header
     */
    public IndexPath(int header, int section, int row, int sectionCount, int rowCount) {
        this.header = header;
        this.section = section;
        this.row = row;
        this.sectionCount = sectionCount;
        this.rowCount = rowCount;
    }

    public boolean isHeader() {
        return header != 0;
    }

    public int getSection() {
        return section;
    }

    public int getRow() {
        return row;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isFirstRow() {
        return row == 0;
    }

    public boolean isLastRow() {
        return row == rowCount - 1;
    }

    /** Every section but the last has space under its last row. */
    public boolean hasBottomSpacing() {
        return isLastRow() && section < sectionCount - 1;
    }
}
