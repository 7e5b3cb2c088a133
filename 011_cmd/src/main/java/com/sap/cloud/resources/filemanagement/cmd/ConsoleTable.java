/*
 * Prints rows of text as aligned console columns. Each added row widens its columns to fit its
 * cells, and the width is stored on the caller's Column objects. print then builds one format
 * pattern for the header and one for the rows from those widths and each column's padding, and
 * writes both through a Formatter. Header names do not count toward a column's width; the patterns
 * add spaces to cover them.
 */
package com.sap.cloud.resources.filemanagement.cmd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

/**
 * Utility class for printing nice tables in console.
 *
 */
public class ConsoleTable {
    
    private List<Column> columns;
    
    /**
     * Each row must hold one non-null cell per column, in column order. Extra cells fail in
     * calculateColumnWidths, and missing ones fail when the pattern is formatted.
     */
    private List<String[]> rows;

    private String[] header;
    
    /**
     * The possible alignments for a column.
     */
    public enum Alignment {
        LEFT, RIGHT
    }
    
    /**
     * Creates a new table with the specified columns.
     * @param columns
     *      the columns of the table.
     */
    public ConsoleTable(Column[] columns) {
        super();

        // Arrays.asList wraps the given array, so these Column objects are the caller's and
        // receive the computed widths.
        this.columns = Arrays.asList(columns);
        this.rows = new ArrayList<String[]>();
        
        header = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            header[i] = columns[i].getName();
        }
    }
    
    /**
     * Adds a new row to the table.
     * @param cells
     *      the content of the cells
     */
    public void addRow(String... cells) {
        rows.add(cells);
        // Only the row just added is measured, so widths only grow as rows arrive.
        calculateColumnWidths();
    }
    
    /**
     * Prints the table to the provided {@linkplain PrintStream}
     * @param out
     *      the PrintStream where to print the table.
     */
    public void print(PrintStream out) {
        String headerPattern = buildHeaderPattern();
        String pattern = buildPattern();
        Formatter formatter = null;
        try {
            formatter = new Formatter(out);
            formatter.format(headerPattern, (Object[]) header);
            for (String[] row : rows) {
                formatter.format(pattern, (Object[]) row);
            }
        } finally {
            if (null != formatter) {
                // Flushed, not closed: closing the Formatter would close the stream it wraps.
                formatter.flush();
            }
        }        
    }
    
    private String buildPattern() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            appendSpaces(buf, column.getLeftPadding() + column.getTrailingSpaces());
            // The explicit index i+1 picks the column's cell from the row array. '-' left-aligns;
            // without it the cell is right-aligned.
            buf.append('%').append(i + 1).append('$');
            if (column.getAlignment() == Alignment.LEFT) {
                buf.append('-');
            }
            // A format width cannot be zero, so a column whose cells are all empty gets width 1.
            int width = Math.max(column.getWidth(), 1);
            buf.append(width).append('s');
            // Row cells are shifted by leftPadding plus trailingSpaces, and spaces after the cell
            // cover a longer header name; a negative count adds nothing. Example: Date Modified
            // (13 chars, padding 3, trailing 2) over 11-char dates gives 5 spaces plus the date
            // plus 13-11-2=0 spaces, 16 chars in all. That equals the header's 3 spaces plus 13
            // chars.
            appendSpaces(buf, header[i].length() - width - column.getTrailingSpaces());
        }
        buf.append("\n");
        
        return buf.toString();
    }

    private String buildHeaderPattern() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            appendSpaces(buf, column.getLeftPadding());
            buf.append('%').append(i + 1).append("$-");
            
            int width = Math.max(column.getWidth(), 1);
            // When cells are wider than the name, the trailing spaces are added to the header
            // field to match the rows' shift. Example: Size (4 chars) over 5-char sizes gives
            // 3+7=10 chars, matching the row's 5 spaces plus 5.
            if (column.getWidth() > header[i].length()) {
                width += column.getTrailingSpaces();
            }
            buf.append(width).append('s');
        }
        buf.append("\n");
        
        return buf.toString();
    }
    
    private void calculateColumnWidths() {
        String[] lastRow = rows.get(rows.size() - 1);
        
        for (int i = 0; i < lastRow.length; i++) {
            String string = lastRow[i];
            Column column = columns.get(i);
            if (string.length() > column.getWidth()) {
                column.setWidth(string.length());
            }            
        }
    }
    
    private void appendSpaces(StringBuilder buf, int count) {
        for (int i = 0; i < count; i++) {
            buf.append(' ');
        }
    } 
    
    public static class Column {
        
        private String name;
        private Alignment alignment;
        private int width;
        private int trailingSpaces;
        private int leftPadding;
        
        public Column(String name, Alignment alignment, int trailingSpaces, int leftPadding) {
            super();
            this.name = name;
            this.alignment = alignment;
            this.leftPadding = leftPadding;
            this.trailingSpaces = trailingSpaces;
        }
        
        public String getName() {
            return name;
        }
        
        public Alignment getAlignment() {
            return alignment;
        }

        public int getWidth() {
            return width;
        }
        
        public void setWidth(int width) {
            this.width = width;
        }
        
        public int getTrailingSpaces() {
            return trailingSpaces;
        }
        
        public int getLeftPadding() {
            return leftPadding;
        }
    }

}
