package lib.engine.menu;

/**
 * Paints the cells of a Menu. index is the cell's place in the whole grid, row * columns + column.
 */
public interface Listener {
    void drawMenuCell(int x, int y, int width, int height, int row, int column, boolean selected, int cellType, int index);
}
