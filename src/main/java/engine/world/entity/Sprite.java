package engine.world.entity;

import engine.core.draw.Painter;
import javax.microedition.lcdui.Image;
import lib.engine.anim.effect.Effect;

/**
 * Either an image sprite (GameLogic.loadSprite) or an animated slot of a scene script: Gfx sheet
 * `sheet`, whose state s plays the frames from s on (see Effect), drawn with its top-left at x, y.
 * Also the log printer.
 */
public final class Sprite {
    private Image image;
    private int sheet;
    private int x;
    private int y;
    private int state;
    private int direction;
    private Effect anim;

    public Sprite(Image image) {
        this.image = image;
    }

    public Sprite(int sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
        // State 0 from the start: a bad sheet fails here, before the slot holds a sprite with no animation.
        this.anim = new Effect(sheet, 0);
    }

    public static void log(String message, byte level) {
        System.out.println(message);
    }

    public static void log(String tag, String message, byte level) {
        System.out.println(tag + message);
    }

    public final Image getImage() {
        return this.image;
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    /**
     * Draws the source rectangle sx, sy, width, height of the image with its top-left at x, y.
     */
    public final void draw(int x, int y, int sx, int sy, int width, int height) {
        Painter.paintRegion(this.image, x, y, sx, sy, width, height, 20);
    }

    /**
     * Starts the animation of the state from its first frame.
     */
    public final void setState(int state) {
        this.state = state;
        this.anim = new Effect(this.sheet, state);
    }

    public final int getState() {
        return this.state;
    }

    /**
     * 1 faces left (drawn mirrored), 2 faces right.
     */
    public final void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Draws the current frame shifted by dx, dy when draw is true, then advances the animation.
     */
    public final void update(int dx, int dy, boolean draw) {
        if (draw) {
            this.anim.draw(this.x + dx, this.y + dy, 20, this.direction == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, -1);
        }
        this.anim.nextFrame();
    }

    public final Effect getAnim() {
        return this.anim;
    }
}
