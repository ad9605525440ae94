/*
 * Drives the canvas modes that GameCanvas.mode selects. Mode 6 shows a boot animation, then a
 * progress bar while loading advances step by step. Mode 2 plays a diagonal block wipe into mode
 * 1. Mode 5 ticks a menu panel until one of its keys switches to mode 1 with a chosen volume.
 * onEnter prepares the mode, render runs once per frame, and release frees the loading sprite when
 * leaving mode 6. In loadStep, even progress values start a LoadingTask thread for that target,
 * and odd values wait until resetLoading sets loadDone again.
 */
package game;

import javax.microedition.lcdui.Graphics;
import lib.engine.device.LoadingTask;
import engine.core.ui.Screen;
import engine.core.ui.Sound;
import engine.core.draw.Painter;
import engine.core.image.Drawer;
import lib.engine.view.menu.MenuPanel;
import engine.world.entity.Sprite;

public final class LoadingScreen {
    /**
     * Static but set by the constructor. loadStep, finishLoad and the mode 2 wipe call through it,
     * so a LoadingScreen must exist first.
     */
    private static GameCanvas game;
    MenuPanel subMenu;
    // Set to -100 once all loading steps are done; finishLoad then does nothing.
    private static int status = 0;

    private static Drawer loadingSprite = null;

    /**
     * In mode 6, negative values count blank lead-in frames, and 0 to 36 drive the phase 0
     * animation.
     */
    private int frame = 0;
    /**
     * Mode 6 uses 0 for the animation and 1 for the progress bar. Mode 2 reuses it as the wipe's
     * frame count.
     */
    private int phase = 0;

    /**
     * Each entry packs an x offset in the low 16 bits and a y offset in the high 16 bits, added to
     * 98 and 42.
     */
    private int[] topFrames = {
		5898289,
		2293861,
		1835040,
		4259920
	};
    private int[] bottomFrames = {
		5374004,
		2424927,
		2293796,
		4259913
	};
	/**
	 * One word per three animation frames. Bits 0-3 choose which of four pieces draw, bits 4-7
	 * feed setAlpha, bits 8-11 choose bottomFrames over topFrames, and bits 12-19 hold 2-bit
	 * palette selectors.
	 */
	private int[] flags = {
		360449,
		360451,
		372755,
		340019,
		340023,
		340031,
		602367,
		1048575
	};
	private int[] positions = {
		3801145,
		3932220,
		5111869,
		2752585,
		2490440
	};
    /**
     * Four 4-bit values. A 2-bit selector n picks (palette >> (n * 4)) & 0x0f.
     */
    private int palette = 0x3210;
    
    public LoadingScreen(GameCanvas game) {
        LoadingScreen.game = game;
        status = 0;
    }
    
    public final void onEnter() {
        switch (GameCanvas.mode) {
            case 6:
                {
                Sprite.log("Change to loading.", (byte) 1);
                frame = 0;
                phase = 1;
				try {
					loadingSprite = Drawer.load("load", 5);
					Painter.reset();
				} catch (Exception ex) {
				
				}
				// -2 gives two black frames before anything is drawn. The loadProgress of -1 is
				// odd, so the first loadStep only checks loadDone.
				frame = -2;
				loadProgress = -1;
                }
                break;
            case 5:
                this.subMenu = new MenuPanel();
                this.subMenu.setState(3);
                break;
            default: {   
                break;
            }
        }
    }
    
    public final void render() {
        switch (GameCanvas.mode) {
            case 6: {
				Screen.clear(0);
				Graphics g = Screen.graphics;
				if (frame < 0) {
					Screen.clear(0x000000);
					frame++;
					break;
				}
				
                if (phase == 0) {
					
					Screen.clear(0x000000);
					if (frame < 22) {
						for (int i = 0; i < 4; i++) {
							// frame < 22 keeps frame / 3 at 7 or below, within the eight flags
							// entries.
							if (((flags[frame / 3] >> i) & 0x01) != 0) {
								// Piece i reads its alpha bit at 4+i and its palette selector at
								// 12+2i.
								loadingSprite.setAlpha(((flags[frame / 3] >> (i + 4)) & 0x01), (byte) ((palette >> (((flags[frame / 3] >> (12 + i * 2)) & 0x03) << 2)) & 0x0f));
								int xy;
								if (((flags[frame / 3] >> (8 + i)) & 0x01) == 0) {
									xy = topFrames[i];
								} else {
									xy = bottomFrames[i];
								}
								g.drawImage(loadingSprite.image, 98 + (xy & 0xffff), 42 + ((xy >> 16) & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
							}
						}
                    } else {
						loadingSprite.setFrame(2);
						g.drawImage(loadingSprite.image, 98 + (positions[0] & 0xffff), 42 + ((positions[0] >> 16) & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
						if (frame <= 22) {
							Screen.clear(0xffffff);
						}
						// index alternates every three frames. Frame 24 gives 8, so index 5 and
						// positions[3]; frame 27 gives 9, so index 6 and positions[4].
						if (frame > 22) {
							int index;
							if (frame / 3 % 2 == 0) {
								index = 5;
							} else {
								index = 6;
							}
						
							
							loadingSprite.setFrame(index);
							g.drawImage(loadingSprite.image, 98 + (positions[index - 2] & 0xffff), 42 + ((positions[index - 2] >> 16) & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
							loadingSprite.setFrame(3);
							g.drawImage(loadingSprite.image, 98 + (positions[1] & 0xffff), 42 + ((positions[1] >> 16) & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
							loadingSprite.setFrame(4);
							g.drawImage(loadingSprite.image, 98 + (positions[2] & 0xffff), 42 + ((positions[2] >> 16) & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					frame++;
                    // After frame 36 the animation hands over to the progress bar, starting from
                    // frame 0.
                    if (frame > 36) {
                        frame = 0;
                        phase = 1;
                    }
                }
                else {
					// The bar is drawn with the value from before this frame's loadStep; -1 is
					// drawn as 0.
					drawProgressBar(loadProgress);
					loadStep();
                }	
				
                break;
            }
            case 2: {
                Screen.clear(0xffffff);
                Graphics g = Screen.graphics;
                g.setColor(0x000000);
                // Stays true when no cell is drawn any more, i.e. the transition is over.
                boolean wipeDone = true;
                // 11x9 cells of 32x30 cover 352x270, more than the 320x240 screen. Cells with a
                // higher j+i shrink later, so the wipe runs diagonally. cellH is always cellW-2,
                // and the last cell (j+i=18) vanishes once phase exceeds 51.
                for (int j = 0; j < 11; j++) {
                    for (int i = 0; i < 9; i++) {
                        // At phase 10, cell (0,0) gets cellW 25 and cellH 23, centred by offsets
                        // (7 >> 1) = 3 on both axes.
                        int cellW = j + i + 32 - phase + 3;
                        int cellH = j + i + 30 - phase + 3;
                        if (cellW < 0 || cellH < 0) {
                            continue;
                        }
                        if (cellW > 32) {
                            cellW = 32;
                        }
                        if (cellH > 30) {
                            cellH = 30;
                        }
                        g.fillRect(j * 32 + ((32 - cellW) >> 1), i * 30 + ((30 - cellH) >> 1), cellW, cellH);
                        wipeDone = false;
                    }
                }
                phase++;
                if (wipeDone) {
                    // Switches only on the first frame where every cell has shrunk below zero.
                    game.switchTo(1);
                }
                break;
            }
            case 5: {
                Screen.clear(0x000000);
                // -7 switches with volume 0,0. -6, -5 and 103 switch with 40,40. Other keys keep
                // the menu open.
                switch (Screen.keyCode) {
                    case -7:
                        game.switchTo(1);
                        Sound.setVolume(0, 0);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        game.switchTo(1);
                        Sound.setVolume(40, 40);
                        break;
                }
                this.subMenu.tick();
                Drawer d = Gfx.drawer(1);
                d.setFrame(15);
                Painter.paintRegion(d.image, 320, 238, 30, 0, 30, 30, 40);
                Painter.paintRegion(d.image, 0, 238, 0, 0, 30, 30, 36);
                break;
                
            }
            default:
                break;
        }
    }
    
    /**
     * Keyed on previousMode, because it runs after the mode has already changed. System.gc is
     * requested only when a sprite was actually freed.
     */
    public final void release() {
        switch (GameCanvas.previousMode) {
            case 6: {
                if (loadingSprite != null) {
                    loadingSprite.release();
                    loadingSprite = null;
                    System.gc();
                }
				break;
            }
            default:
                break;
        }
    }

    /**
     * Vẽ progress bar ở trong render
     */
    public static void drawProgressBar(int p) {
        // Clamps to 0..100 so the knob and digits stay within the bar.
        if (p < 0) {
            p = 0;
        }
        if (p > 100) {
            p = 100;
        }

        Drawer d = Gfx.drawer(6);
        d.setFrame(1);
        d.drawAt(160, 120, Graphics.VCENTER|Graphics.HCENTER);
        Painter.fillRect(0,0,320,240,4808500, 57);

        d.setFrame(6);
        d.drawAt(-28, -23, 20);
        d.setFrame(7);
        d.drawAt(268,-69, 20);

        d = Gfx.drawer(6);
        d.setFrame(9);
        // The knob x runs from 70 to 231. For example, p = 50 gives 70 + 8050 / 100 = 150.
        d.drawAt(70 + p * 161/100, 120, Graphics.HCENTER | Graphics.BOTTOM);
        d.setFrame(8);
        d.drawAt(160, 100, Graphics.TOP | Graphics.RIGHT);

        d = Gfx.drawer(5);
        d.setFrame(2);
        GameCanvas.drawNumber(d.image, 170, 100, p, 20, 0x0b);

        // Moves left by 13 per missing digit: p = 5 gives 185, p = 42 gives 198, p = 100 gives
        // 211.
        Painter.paintRegion(d.image, 185 + 26 +
                (p < 10 ? -26 : p <= 99 ? -13: 0), 100, 130, 0, 13, 24, 20);

    }
    
    public static void drawPaused() {
        Screen.graphics.setColor(0x000000);
        Screen.graphics.fillRect(0,0,320,240);
        Screen.graphics.setColor(0xffffff);
        Screen.graphics.drawString("Game đang tạm dừng...", 160, 111, Graphics.TOP | Graphics.HCENTER);
        GameCanvas.drawTopText("Tiếp tục chơi", 0x0fffff);
    }

    private static int loadTarget = 0;
    private static boolean loadDone = true;
    private static LoadingTask loadTask;

    /**
     * Each call starts a new thread and replaces loadTask without stopping earlier ones.
     * loadTarget is the value finishLoad later passes on.
     */
    private static synchronized void startLoading(int target) {
        loadTarget = target;
        loadDone = false;
        loadTask = new LoadingTask();
        Thread thread = new Thread(loadTask);
        thread.start();
    }

    /**
     * Marks the current step as finished so that the next odd loadStep can move on.
     */
    public static synchronized void resetLoading() {
        loadDone = true;
        loadTarget = -1;
        loadTask = null;
    }

    /**
     * Passes loadTarget to GameCanvas.updateLoading, and any exception is printed instead of
     * thrown.
     */
    public static final synchronized void finishLoad() {
        if (status < -1) {
            return;
        }
        try {
            game.updateLoading(loadTarget);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int loadProgress = 0;
    /**
     * From -1 the value steps by 5: -1, 4, 9, ... 99, 104. Odd values wait while loadDone is
     * false. Even values start a load.
     */
    private static void loadStep() {
        try {
            if (loadProgress % 2 == 0) {
                startLoading(loadProgress);
            } 
            else if (!loadDone) {
                return;
            }

        } catch (Exception e) {
            Sprite.log("loading err:", e.getMessage(), (byte) 3);
        }
        // Reached when the value is 104, after startLoading(104) has already run this call. It
        // then switches to mode 5 and sets status so that finishLoad does nothing.
        if (loadProgress >= 100) {
            game.switchTo(5);
            status = -100;
        }
        // Also runs after a start, so each even step is followed by an odd wait step.
        loadProgress += 5;
    }
}
