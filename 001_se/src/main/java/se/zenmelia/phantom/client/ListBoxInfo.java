package se.zenmelia.phantom.client;

import java.awt.Font;
import java.util.ArrayList;

/**
 * Contains the columns and cells of a list box.
 *
 */
public class ListBoxInfo {

    /** The columns in this list box. */
    public final ArrayList<ListBoxInfoColumn> columns;
    /** The first visible line. */
    public int firstVisibleLine;

    ListBoxInfo(final int size) {
        columns = new ArrayList<ListBoxInfoColumn>(size);
    }

    /**
     * The column is added before being returned, so the caller fills it in place.
     */
    ListBoxInfoColumn addColumn() {
        final ListBoxInfoColumn c = new ListBoxInfoColumn();
        columns.add(c);
        return c;
    }

    /** Returns the number of rows in this table. */
    public int getLineCount() {
        // Columns may have different lengths; the longest one sets the line count, and it is 0
        // with no columns.
        int max = 0;
        for (ListBoxInfoColumn column : columns) {
            max = Math.max(max, column.cells.size());
        }
        return max;
    }

    /**
     * Represents a cell in a list box.
     */
    public static class ListBoxInfoCell {
        /** Text of the cell. */
        public String text;
        /** Font to use when displaying */
        public Font font;
        /** Whether the cell is selected. */
        public boolean isSelected;
        /** Adjustment of the cell. */
        public int adjust;
    }

    /**
     * Represents a column of {@link ListBoxInfoCell} objects in a list box.
     */
    public static class ListBoxInfoColumn {
        /** Cells to show */
        public final ArrayList<ListBoxInfoCell> cells = new ArrayList<ListBoxInfoCell>();
        /** Header cell */
        public ListBoxInfoCell header;
        /** Width of the column. */
        public int width;

        ListBoxInfoCell createHeader() {
            header = new ListBoxInfoCell();
            return header;
        }

        /**
         * The cell is appended before being returned and filled by the caller.
         */
        ListBoxInfoCell addCell() {
            final ListBoxInfoCell c = new ListBoxInfoCell();
            cells.add(c);
            return c;
        }

        /**
         * Returns the text contained in the cell at
         * the given index or an empty string if there
         * is no such cell in this column.
         * @param index - the cell index to return
         * @return the text at the specified cell or an empty string
         */
        public String getCellText(final int index) {
            // An index out of range gives "" rather than an exception; a cell whose text is null
            // still returns null.
            return index >= 0 && index < cells.size() ? cells.get(index).text : "";
        }

    }


}
