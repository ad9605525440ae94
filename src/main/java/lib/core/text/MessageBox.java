package lib.core.text;

import engine.core.ui.Screen;
import engine.core.ui.TextRenderer;
import game.GameCanvas;

/**
 * A scrolling text box (the fee pages): the text wraps to the box width, and as many lines show
 * as fit its height. TextRenderer.draw(box, ...) draws the visible lines.
 */
public final class MessageBox {
	private String text = "";
	private String[] lines = new String[0];
	private int width = 300;
	private int height = 240;
	private int color;
	private int gap = 2;
	private int top;
	private boolean seen;
	private int stepFrame = -1;

	public final void setText(String text) {
		this.text = text;
		layout();
	}

	public final void setSize(int w, int h) {
		this.width = w;
		this.height = h;
		layout();
	}

	public final void setColor(int rgb) {
		this.color = rgb;
	}

	public final int getColor() {
		return this.color;
	}

	/** The px between two lines. */
	public final int getGap() {
		return this.gap;
	}

	/** How many lines show at once. */
	public final int lineCount() {
		return Math.min(this.lines.length, rows());
	}

	/** Visible line `row`. */
	public final String getLine(int row) {
		return this.top + row < this.lines.length ? this.lines[this.top + row] : "";
	}

	/**
	 * One frame of the box: with readKeys, this frame's up key (-1, 116) or down key (-2, 98)
	 * scrolls by `scrollLines` lines (with wrap, down at the end goes back to the top); gap is the px
	 * between lines. True once every line has been on screen. A second call in the same frame
	 * changes nothing.
	 */
	public final boolean step(boolean readKeys, int scrollLines, boolean wrap, int gap) {
		if (this.stepFrame == GameCanvas.frameCounter) {
			return this.seen;
		}
		this.stepFrame = GameCanvas.frameCounter;
		this.gap = gap;
		int last = Math.max(0, this.lines.length - rows());
		if (readKeys) {
			switch (Screen.keyCode) {
			case -1:
			case 116:
				this.top = Math.max(0, this.top - scrollLines);
				break;
			case -2:
			case 98:
				this.top = wrap && this.top >= last ? 0 : Math.min(last, this.top + scrollLines);
				break;
			}
		}
		if (this.top >= last) {
			this.seen = true;
		}
		return this.seen;
	}

	// GameCanvas sizes the info box at 18 px a line plus 30, so that many lines fit the height.
	private int rows() {
		return Math.max(1, (this.height - 30) / 18);
	}

	private void layout() {
		this.lines = TextRenderer.wrapText(this.text, null, this.width - 20, true);
		this.top = 0;
		this.seen = false;
	}
}
