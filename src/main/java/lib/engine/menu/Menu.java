package lib.engine.menu;

import engine.core.ui.Screen;

/**
 * A scrolling grid of cells painted by a Listener. The selection is a row; only visibleRows rows
 * are painted, from firstVisible on, and the selection is kept among them.
 */
public final class Menu {
    private final int cellType;
    private final int rows;
    private final int columns;
    private Listener listener;
    private int x;
    private int y;
    private int width;
    private int height;
    private int visibleRows;
    private int selected;
    private int firstVisible;
    // -1 paints no background behind the cells.
    private int background = -1;

    public Menu(int cellType, int rows, int columns, Listener listener) {
        this.cellType = cellType;
        this.rows = rows;
        this.columns = columns;
        this.listener = listener;
        this.visibleRows = rows;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets how many rows are visible at once; the bounds' height is shared among them.
     */
    public final void setVisibleRows(int visibleRows) {
        this.visibleRows = visibleRows;
    }

    public final void setSelected(int row) {
        this.selected = row;
        if (row < this.firstVisible) {
            this.firstVisible = row;
        } else if (row >= this.firstVisible + this.visibleRows) {
            this.firstVisible = row - this.visibleRows + 1;
        }
    }

    public final int getSelected() {
        return this.selected;
    }

    public final int getCount() {
        return this.rows;
    }

    public final int getSize() {
        return this.visibleRows;
    }

    public final int getFirstVisible() {
        return this.firstVisible;
    }

    public final boolean canScrollUp() {
        return this.firstVisible > 0;
    }

    public final boolean canScrollDown() {
        return this.firstVisible + this.visibleRows < this.rows;
    }

    public final void setBackground(int rgb) {
        this.background = rgb;
    }

    public final void refresh() {
        this.paint(0);
    }

    /**
     * Paints the menu shifted down by offset pixels (the title-to-menu slide).
     */
    public final void scrollTo(int offset) {
        this.paint(offset);
    }

    public final void close() {
        this.listener = null;
    }

    private void paint(int offset) {
        int cellWidth = this.width / this.columns;
        int cellHeight = this.height / this.visibleRows;
        if (this.background != -1) {
            Screen.graphics.setColor(this.background);
            Screen.graphics.fillRect(this.x, this.y + offset, this.width, this.height);
        }

        for (int row = this.firstVisible; row < this.rows && row < this.firstVisible + this.visibleRows; row++) {
            for (int column = 0; column < this.columns; column++) {
                this.listener.drawMenuCell(this.x + column * cellWidth, this.y + (row - this.firstVisible) * cellHeight + offset,
                        cellWidth, cellHeight, row, column, row == this.selected, this.cellType, row * this.columns + column);
            }
        }
    }
}
