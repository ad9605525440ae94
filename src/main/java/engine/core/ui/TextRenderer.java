package engine.core.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.core.image.Drawer;
import lib.core.text.MessageBox;

/**
 * A list of text fields (table rows, or the lines of a wrapped text) drawn in a box, plus the
 * static text helpers. A `font` flag of true means Screen.font, false the small system font.
 */
public final class TextRenderer {
	private Vector fields = new Vector();
	private int width;
	private int height;
	private int index;
	private int color = 0xFFFFFF;
	private int anchor = Graphics.LEFT;

	/** One field holding the whole text. */
	public final void load(String text) {
		this.fields = new Vector();
		this.fields.addElement(text);
		this.index = 0;
	}

	/** A UTF-8 table: one field per row, '\r' dropped, empty rows kept. */
	public final void load(DataInputStream in) throws IOException {
		StringBuffer text = new StringBuffer();
		String raw = Drawer.readText(in);
		for (int i = 0; i < raw.length(); i++) {
			if (raw.charAt(i) != '\r') {
				text.append(raw.charAt(i));
			}
		}
		this.fields = split(text.toString(), "\n");
		// A final newline ends the last row; it does not start an empty one.
		if (this.fields.size() > 1 && ((String) this.fields.lastElement()).length() == 0) {
			this.fields.removeElementAt(this.fields.size() - 1);
		}
		this.index = 0;
	}

	/** Field i, or "" past the end. */
	public final String getField(int i) {
		return i >= 0 && i < this.fields.size() ? (String) this.fields.elementAt(i) : "";
	}

	public final int size() {
		return this.fields.size();
	}

	/** Splits every field on sep, keeping at most max fields. */
	public final void addSeparated(int max, String sep) {
		this.fields = splitEach(this.fields, sep, max);
	}

	/** Re-wraps the fields into lines at most w px wide. */
	public final void setWidth(int w) {
		this.width = w;
		Vector out = new Vector();
		for (int i = 0; i < this.fields.size(); i++) {
			String[] lines = wrapText((String) this.fields.elementAt(i), null, w, true);
			for (int l = 0; l < lines.length; l++) {
				out.addElement(lines[l]);
			}
		}
		this.fields = out;
	}

	/** The box size: lines wrap to w px and h px of them show at a time. */
	public final void setPosition(int w, int h) {
		this.height = h;
		setWidth(w);
	}

	/** The first visible line. */
	public final void setIndex(int i) {
		this.index = i;
	}

	public final void setColor(int rgb) {
		this.color = rgb;
	}

	/** The horizontal alignment of the lines in the box (Graphics LEFT, HCENTER or RIGHT). */
	public final void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public final void draw(int x, int y, boolean outlined, int gap) {
		draw(x, y, this.anchor, outlined, true, gap, null);
	}

	public final void draw(int x, int y, int anchor, boolean outlined, int gap) {
		draw(x, y, anchor, outlined, true, gap, null);
	}

	/**
	 * Draws the visible lines of the box whose top-left is x,y, gap px apart. With scroll, the up
	 * keys (-1, 116) and down keys (-2, 98) of this frame move the first visible line. A null
	 * font is Screen.font.
	 */
	public final void draw(int x, int y, int anchor, boolean outlined, boolean scroll, int gap, Font font) {
		Graphics g = Screen.graphics;
		Font f = font == null ? Screen.font : font;
		int lineHeight = f.getHeight() + gap;
		int rows = this.height > 0 ? Math.max(1, this.height / lineHeight) : this.fields.size();
		if (scroll) {
			switch (Screen.keyCode) {
			case -1:
			case 116:
				this.index--;
				break;
			case -2:
			case 98:
				this.index++;
				break;
			}
		}
		if (this.index > this.fields.size() - rows) {
			this.index = this.fields.size() - rows;
		}
		if (this.index < 0) {
			this.index = 0;
		}
		int lineX = x;
		int lineAnchor = Graphics.TOP | Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			lineX = x + this.width / 2;
			lineAnchor = Graphics.TOP | Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			lineX = x + this.width;
			lineAnchor = Graphics.TOP | Graphics.RIGHT;
		}
		g.setFont(f);
		for (int i = 0; i < rows && this.index + i < this.fields.size(); i++) {
			String line = getField(this.index + i);
			if (outlined) {
				outline(g, line, this.color, 0, lineX, y + i * lineHeight, lineAnchor);
			} else {
				g.setColor(this.color);
				g.drawString(line, lineX, y + i * lineHeight, lineAnchor);
			}
		}
	}

	/**
	 * Lays the text out in a w x h box, also breaking lines at lineBreak and separator, and draws
	 * it at 0,0.
	 */
	public final void draw(int w, int h, String lineBreak, String separator, boolean outlined, boolean scroll) {
		addSeparated(Integer.MAX_VALUE, lineBreak);
		addSeparated(Integer.MAX_VALUE, separator);
		setPosition(w, h);
		draw(0, 0, this.anchor, outlined, scroll, 0, null);
	}

	/** Draws the visible lines of box at x,y in its colour. */
	public final void draw(MessageBox box, int x, int y, int anchor) {
		Graphics g = Screen.graphics;
		g.setFont(Screen.font);
		g.setColor(box.getColor());
		int lineHeight = Screen.fontHeight + box.getGap();
		for (int i = 0; i < box.lineCount(); i++) {
			g.drawString(box.getLine(i), x, y + i * lineHeight, anchor);
		}
	}

	/** Text in fg with a 1 px outline in edge. */
	public static void drawText(String s, int fg, int edge, int x, int y, int anchor) {
		Screen.graphics.setFont(Screen.font);
		outline(Screen.graphics, s, fg, edge, x, y, anchor);
	}

	/** Text in the current colour. */
	public static void drawText(String s, int x, int y, int anchor) {
		Screen.graphics.setFont(Screen.font);
		Screen.graphics.drawString(s, x, y, anchor);
	}

	/** Text in fg over a shadow in edge 1 px down and right. */
	public static void drawShadowText(String s, int fg, int edge, int x, int y, int anchor) {
		Graphics g = Screen.graphics;
		g.setFont(Screen.font);
		g.setColor(edge);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(fg);
		g.drawString(s, x, y, anchor);
	}

	/** Text in the current colour and the given font. */
	public static void drawCentered(String s, int x, int y, int anchor, boolean font) {
		Screen.graphics.setFont(font(font));
		Screen.graphics.drawString(s, x, y, anchor);
	}

	public static int stringWidth(String s) {
		return Screen.font.stringWidth(s);
	}

	public static int textWidth(String s, boolean font) {
		return font(font).stringWidth(s);
	}

	public static int lineHeight(boolean font) {
		return font ? Screen.fontHeight : font(false).getHeight();
	}

	/**
	 * Breaks text into lines at most widthPx wide: at '\n' and hardBreak (if not null), then
	 * between words, and inside a word only when it is wider than a line.
	 */
	public static String[] wrapText(String text, String hardBreak, int widthPx, boolean font) {
		Font f = font(font);
		Vector paragraphs = split(text, "\n");
		if (hardBreak != null) {
			paragraphs = splitEach(paragraphs, hardBreak, Integer.MAX_VALUE);
		}
		Vector lines = new Vector();
		for (int i = 0; i < paragraphs.size(); i++) {
			String p = (String) paragraphs.elementAt(i);
			if (p.length() == 0) {
				lines.addElement("");
			}
			int start = 0;
			while (start < p.length()) {
				int end = start;
				int lastSpace = -1;
				int w = 0;
				while (end < p.length() && w + f.charWidth(p.charAt(end)) <= widthPx) {
					w += f.charWidth(p.charAt(end));
					if (p.charAt(end) == ' ') {
						lastSpace = end;
					}
					end++;
				}
				if (end < p.length() && p.charAt(end) != ' ' && lastSpace > start) {
					end = lastSpace;
				} else if (end == start) {
					end = start + 1;
				}
				lines.addElement(p.substring(start, end).trim());
				start = end;
				while (start < p.length() && p.charAt(start) == ' ') {
					start++;
				}
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	private static Font font(boolean font) {
		return font ? Screen.font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private static void outline(Graphics g, String s, int fg, int edge, int x, int y, int anchor) {
		g.setColor(edge);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(fg);
		g.drawString(s, x, y, anchor);
	}

	/** Every field split on sep, in order, keeping at most max parts. */
	private static Vector splitEach(Vector fields, String sep, int max) {
		Vector out = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			Vector parts = split((String) fields.elementAt(i), sep);
			for (int p = 0; p < parts.size() && out.size() < max; p++) {
				out.addElement(parts.elementAt(p));
			}
		}
		return out;
	}

	private static Vector split(String s, String sep) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, at));
			start = at + sep.length();
		}
		parts.addElement(s.substring(start));
		return parts;
	}
}
