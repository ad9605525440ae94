package lib.engine.anim.effect;

import engine.core.image.Drawer;
import game.Gfx;

/**
 * An animation: the run of frames of Gfx sheet `sheet` that starts at frame `first` and goes on
 * while the sheet has the next frame. One nextFrame() per shown frame; past the end it is finished,
 * and draw() keeps looping the run (previews and team poses draw without checking isFinished).
 */
public final class Effect {
    public int frame;
    private final int sheet;
    private final int first;
    private final int duration;

    public Effect(int sheet, int first) {
        this.sheet = sheet;
        this.first = first;
        Drawer drawer = Gfx.drawer(sheet);
        int count = 0;
        drawer.setFrame(first);
        while (drawer.image != null) {
            count++;
            drawer.setFrame(first + count);
        }
        this.duration = count;
    }

    /**
     * tint is the Drawer.setAlpha effect: -1 plain, 100 greyed.
     */
    public final void draw(int x, int y, int anchor, int transform, int tint) {
        if (this.duration == 0) {
            return;
        }
        Drawer drawer = Gfx.drawer(this.sheet);
        drawer.setAlpha(this.first + this.frame % this.duration, (byte) tint);
        drawer.drawAt(x, y, anchor, transform);
    }

    public final void nextFrame() {
        this.frame++;
    }

    public final boolean isFinished() {
        return this.frame >= this.duration;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final void start() {
        this.frame = 0;
    }

    /**
     * The type of Assets.effectFactory.
     */
    public static final class Factory {
        public final Effect create(int sheet, int first) {
            return new Effect(sheet, first);
        }
    }
}
