package lib.engine.util;

import engine.core.ui.TextRenderer;

public final class Random {
    /**
     * The step from one text row to the next: a line of the font plus gap pixels.
     */
    public static int nextOffset(boolean font, int gap) {
        return TextRenderer.lineHeight(font) + gap;
    }
}
