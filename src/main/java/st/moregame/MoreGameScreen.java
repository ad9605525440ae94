/*
 * Runs a "more games" screen and a paid-message flow, both chosen by listener.getMode() each
 * frame. Modes 200 and 202 show a carousel of three games with an animated border trail, labels
 * and arrows, and react to keys. Modes 204 and 201 save the choice and open a URL through
 * platformRequest, then wait for any key to go back. Mode 203 runs the payment dialog: startItem
 * calls showItem, which stores pendingAction and pendingIndex and passes text to the listener;
 * render then maps soft keys, and onCommand advances sentCounts when the payment client reports
 * back. SaveStore record 1 holds per-item send counts, and record 161 holds the card order plus
 * the last chosen game.
 */
package st.moregame;

import lib.core.text.MessageBox;
import engine.core.ui.TextRenderer;
import lib.core.payment.PaymentClient;
import lib.core.payment.Scene;
import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.core.ui.Sound;
import lib.core.provider.Menu;
import game.GameCanvas;
import game.STA;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passed as the Scene to Menu.create, so the payment client it returns holds a reference back to
 * this screen.
 */
public final class MoreGameScreen implements Scene {
    private MoreGameListener listener;
    private PaymentClient feeHandler;
    public MessageBox messageBox;
    private TextRenderer textRenderer;
    /**
     * Fee messages already sent per item. They are loaded from SaveStore record 1, compared
     * against MoreGameData.itemSends, and written back after each successful send in onCommand.
     */
    private int[] sentCounts = new int[MoreGameData.itemCount];
    /**
     * Per-item fee prompts. buildFeeTexts rebuilds them whenever sentCounts changes, so the
     * remaining-count part stays current.
     */
    private static String[] feeTexts = new String[MoreGameData.itemCount];
    /**
     * While true, modes 201 and 204 draw nothing; openUrl clears it.
     */
    private boolean requestPending;
    /**
     * Slots are loaded from /moregame/<slot>.png. initCards fills all 19, while drawFooter loads
     * only slots 3, 4 and 6. A null images[0] means the carousel assets are not loaded.
     */
    private Image[] images = new Image[19];
    /**
     * Set by mode 200 and cleared by mode 202. It decides whether the right soft key exits the
     * MIDlet, which mode 204 returns to, and which half of images[9] is drawn.
     */
    private boolean fromIntro = false;
    /**
     * X position of the scrolling banner images[14]. It starts at 286, moves left 2 px every
     * fourth frame and wraps to 320 once fully off the left edge.
     */
    private int scrollX = 286;
    /**
     * 1-based carousel slot in the range 1..3, always used as cardOrder[selectedIndex - 1].
     */
    private int selectedIndex = 1;
    /**
     * Cycles 0..3 through the &3 mask. Values 0 and 1 pick one frame of each two-frame sprite and
     * 2 and 3 the other. render and drawFooter both advance it.
     */
    private int frameTick;
    /**
     * Counts up to 20 after initCards resets it to 0, driving the slide-in of images[11].
     */
    private int bounceTick;
    /**
     * Reveal counter for the black-square grid over the preview. It is reset to 0 whenever the
     * shown game changes.
     */
    private static int sparkleTick;
    /**
     * trailLeft..trailBottom bound the rectangle the trail runs around. They are set once from the
     * preview width when trailPoints is first created.
     */
    private int trailLeft = 0;
    private int trailTop = 0;
    private int trailRight = 0;
    private int trailBottom = 0;
    /**
     * Sixteen (x, y) points with the head at index 0. Created lazily on the first carousel frame.
     */
    private int[][] trailPoints;
    private int trailDx = 0;
    private int trailDy = 0;
    /**
     * Set to 1 after a left key and 2 after a right key. It pushes that arrow outward by 5 px and
     * is reset to 0 at the end of the same frame.
     */
    private int slideDirection = 0;
    /**
     * Game id last opened, read from record 161 slot 3. initCards uses it to reorder cardOrder.
     */
    private int savedChoice = 0;
    /**
     * Game ids 1..3 in display order. initCards treats a zero first slot as no saved order.
     */
    private int[] cardOrder = new int[3];
    /**
     * Current dialog step: 1 fee prompt, 5 waiting for the send, 10 partial success, 11 failure,
     * 12 done. After step 12 is acknowledged it becomes -1, which matches none of the cases.
     */
    private int pendingAction;
    private int pendingIndex;
    /**
     * Cycles 0..29 and drives the waiting dots in renderDialog case 5.
     */
    private int pulseTick = 0;
    private int rowHeight = 57;
    public static boolean paused = false;
    public static boolean ready = false;

    public MoreGameScreen(MoreGameListener listener) {
        String[] names = {"B\u1ea1n b\u00e8", "K\u1ebb Th\u00f9", "G\u1ea7n gi\u1ed1ng", "Cao th\u1ee7"};
        this.listener = listener;
        // FeeMode "0" selects client variant 3; any other value, or a missing property, selects
        // variant 0.
        if (feeHandler == null) {
            if (STA.midlet.getAppProperty("FeeMode") != null && STA.midlet.getAppProperty("FeeMode").equals("0")) {
                this.feeHandler = Menu.create(this, 3);
            } else {
                this.feeHandler = Menu.create(this, 0);
            }
            // The client is initialised with the MIDlet before showItem can ask it to send
            // anything.
            this.feeHandler.init(STA.midlet);
        }
        // loadState must run before buildFeeTexts, because the fee texts embed sentCounts.
        loadState();
        buildFeeTexts();
    }

    private void loadState() {
        // The store is opened before any read. Record 1 holds one count per item; record 161 holds
        // card order in slots 0..2 and the saved choice in slot 3.
        SaveStore.open();
        for (int i = 0; i < MoreGameData.itemCount; i++) {
            sentCounts[i] = SaveStore.read(1, i);
        }
        for (int i = 0; i < 3; i++) {
            cardOrder[i] = SaveStore.read(161, i);
        }
        savedChoice = SaveStore.read(161, 3);
    }

    private void buildFeeTexts() {
        // FeeMode "1" forces item 0 to need a single send. This changes the shared MoreGameData
        // table, so every later use of itemSends[0] sees 1.
        if (STA.midlet.getAppProperty("FeeMode") != null && STA.midlet.getAppProperty("FeeMode").equals("1")) {
            MoreGameData.itemSends[0] = 1;
        }
        for (int i = 0; i < MoreGameData.itemCount; i++) {
            // The per-message price is integer division of fee by sends, so fee 15000 with 3 sends
            // gives 5000. The sent and remaining clause is appended only when more than one send
            // is needed: with 3 sends and 1 sent it reports 1 sent and 2 remaining.
            feeTexts[i] = new StringBuffer().append(MoreGameData.itemNames[i]).append("Ch\u1ec9 c\u1ea7n tr\u1ea3 ph\u00ed tin nh\u1eafn ").append(MoreGameData.itemFees[i]).append(" \u0111\u1ed3ng, c\u1ea7n g\u1eedi ").append(MoreGameData.itemSends[i]).append(" tin nh\u1eafn, ").append(MoreGameData.itemFees[i] / MoreGameData.itemSends[i]).append(" \u0111\u1ed3ng/tin nh\u1eafn (ch\u01b0a g\u1ed3m ph\u00ed vi\u1ec5n th\u00f4ng)").append(MoreGameData.itemSends[i] > 1 ? new StringBuffer().append(", b\u1ea1n \u0111\u00e3 g\u1eedi ").append(sentCounts[i]).append(" tin, c\u00f2n c\u1ea7n g\u1eedi ").append(MoreGameData.itemSends[i] - sentCounts[i]).append(" tin.").toString() : "").toString();
        }
    }

    /**
     * Handles the mode-specific side effects. Modes 200 and 202 load assets only when images[0] is
     * null, so re-entering after they are loaded keeps the current order and selection.
     */
    public final void update() {
        switch (listener.getMode()) {
            case 200:
                if (images[0] == null) {
                    initCards();
                }
                fromIntro = true;
                Sound.release();
                break;
            case 201: // open the game center page
                Screen.setPaused(false);
                Sound.release();
                // The URL comes from the GameCenterUrl application property.
                openUrl(STA.midlet.getAppProperty("GameCenterUrl"));
                return;
            case 202:
                if (images[0] == null) {
                    initCards();
                }
                fromIntro = false;
                Sound.release();
                return;
            case 204: // open the selected game's download page
                Screen.setPaused(false);
                Sound.release();
                // The order and the chosen game id are committed before platformRequest, so they
                // persist even if the MIDlet has to exit for the request.
                for (int i = 0; i < 3; i++) {
                    SaveStore.write(cardOrder[i], 161, i);
                }
                savedChoice = cardOrder[selectedIndex - 1];
                SaveStore.write(savedChoice, 161, 3);
                SaveStore.commit();
                // The property name is built from the game id, so id 2 reads "Tj2Url".
                openUrl(STA.midlet.getAppProperty("Tj" + cardOrder[selectedIndex - 1] + "Url"));
                return;
        }
    }

    /**
     * Draws the current mode and consumes Screen.keyCode. Carousel frames depend on update having
     * loaded images, because every slot is dereferenced without a null check.
     */
    public final void render() {
        switch (listener.getMode()) {
            case 200:
            case 202:
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(0, 0, 320, 240);
                Screen.graphics.drawImage(images[2], 0, 0, 20);
                Screen.graphics.drawImage(images[1], 0, 240, 36);
                Image scrollImg = images[14];
                // Clipping to the banner strip keeps the scrolling image from drawing over the
                // rest of the screen. The full-screen clip is restored right after.
                Screen.graphics.setClip(0, 5, 320, scrollImg.getHeight());
                Screen.graphics.setColor(16777215);
                Screen.graphics.drawImage(scrollImg, scrollX, 5, 20);
                // Moving only on frameTick 0 gives 2 px per four frames. With a 200 px wide
                // banner, it resets to 320 once scrollX drops below -200.
                if (frameTick == 0) {
                    scrollX -= 2;
                }
                if (scrollX < -scrollImg.getWidth()) {
                    scrollX = 320;
                }
                Screen.graphics.setClip(0, 0, 320, 240);
                // bounceTick stops at 20. Ticks 0..4 and 5..9 draw images[11] at two entry
                // offsets, and from 10 on it rests at (-16, -14).
                if (bounceTick < 20) {
                    ++bounceTick;
                }
                if (bounceTick < 5) {
                    Screen.graphics.drawImage(images[11], 19, -49, 20);
                } else if (bounceTick < 10) {
                    Screen.graphics.drawImage(images[11], 4, -34, 20);
                } else {
                    Screen.graphics.drawImage(images[11], -16, -14, 20);
                    // Skipping images[12] on ticks 12 and 15 makes the overlay blink twice before
                    // it stays on.
                    if (bounceTick != 12 && bounceTick != 15) {
                        Screen.graphics.drawImage(images[12], 3, 3, 20);
                        Screen.graphics.drawImage(images[12], 3, 3, 20);
                    }
                }
                frameTick++;
                frameTick &= 3;
                // Frames 0 and 1 draw the top half of images[7] and frames 2 and 3 the bottom
                // half. The next two sprites shift 2 px on the same frames.
                Screen.graphics.drawRegion(images[7], 0, frameTick < 2 ? 0 : images[7].getHeight() / 2, images[7].getWidth(), images[7].getHeight() / 2, 0, 0, 240, Graphics.BOTTOM | Graphics.LEFT);
                Screen.graphics.drawImage(images[6], 1 + (frameTick < 2 ? 0 : 2), 233, Graphics.BOTTOM | Graphics.LEFT);
                Screen.graphics.drawImage(images[8], 21, 234 + (frameTick < 2 ? 0 : 2), Graphics.BOTTOM | Graphics.LEFT);
                Screen.graphics.drawRegion(images[9], fromIntro ? images[9].getWidth() / 2 : 0, 0, images[9].getWidth() / 2, images[9].getHeight(), 0, 316, 236, Graphics.BOTTOM | Graphics.RIGHT);
                // Titles and previews are indexed by game id minus 1, so game id 1 uses titles[0]
                // and preview images[15].
                drawOutlinedText(Screen.graphics, MoreGameData.titles[cardOrder[selectedIndex - 1] - 1][0], 160, 37, Graphics.TOP | Graphics.HCENTER, 0x999999, 0x999999);
                Image previewImg = images[15 + cardOrder[selectedIndex - 1] - 1];
                Screen.graphics.drawImage(previewImg, 160, 70, Graphics.TOP | Graphics.HCENTER);
                Screen.graphics.setColor(0);
                // shrinking black squares that reveal the preview image
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 4; ++col) {
                        int size = row + col + 16 - sparkleTick + 3;
                        int size2 = row + col + 16 - sparkleTick + 3;
                        if (size >= 0 && size2 >= 0) {
                            if (size > 16) {
                                size = 16;
                            }
                            if (size2 > 16) {
                                size2 = 16;
                            }
                            Screen.graphics.fillRect((320 - previewImg.getWidth()) / 2 + (row << 4) + (16 - size >> 1), 70 + (col << 4) + (16 - size2 >> 1), size, size2);
                        }
                    }
                }
                ++sparkleTick;
                // On first use, all sixteen points start at the frame's top-left corner
                // (trailLeft, 67) with the head heading down.
                if (trailPoints == null) {
                    trailPoints = new int[16][2];
                    trailDx = 0;
                    trailDy = 2;
                    trailLeft = (320 - previewImg.getWidth()) / 2 - 3;
                    trailTop = 67;
                    trailRight = (320 + previewImg.getWidth()) / 2;
                    trailBottom = 70 + previewImg.getHeight();
                    for (int i = 0; i < trailPoints.length; ++i) {
                        trailPoints[i][0] = (320 - previewImg.getWidth()) / 2 - 3;
                        trailPoints[i][1] = 67;
                    }
                }
                // a glowing trail runs around the preview frame; a full lap switches to the next game
                for (int i = 0; i < 3; ++i) {
                    // The head turns at each edge: down the left side, right along the bottom, up
                    // the right side, then left along the top. The second pair of checks can
                    // override the first on the same step.
                    if (trailPoints[0][0] < trailLeft + 2 && trailPoints[0][1] < trailTop + 10) {
                        trailDx = 0;
                        trailDy = 2;
                    } else if (trailPoints[0][1] <= trailTop && trailPoints[0][0] < trailRight + 10) {
                        trailDx = -2;
                        trailDy = 0;
                    }
                    if (trailPoints[0][0] >= trailRight && trailPoints[0][1] > trailBottom - 10) {
                        trailDx = 0;
                        trailDy = -2;
                    } else if (trailPoints[0][1] >= trailBottom && trailPoints[0][0] > trailLeft - 10) {
                        trailDx = 2;
                        trailDy = 0;
                    }
                    trailPoints[0][0] += trailDx;
                    trailPoints[0][1] += trailDy;
                    // Copying from tail to head shifts the body one slot, so the tail follows the
                    // head's path.
                    for (int k = trailPoints.length - 1; k >= 1; --k) {
                        trailPoints[k][0] = trailPoints[k - 1][0];
                        trailPoints[k][1] = trailPoints[k - 1][1];
                    }
                    // When the tail sits exactly on an edge line, the border already passed is
                    // filled solid. On the left edge that is the left side down to the tail; on
                    // the bottom it adds the bottom up to the tail; on the right and top it adds
                    // each further side in turn.
                    if (trailPoints[trailPoints.length - 1][0] == trailLeft) {
                        Screen.graphics.setColor(16737843);
                        Screen.graphics.fillRect(trailLeft, trailTop, 2, trailPoints[trailPoints.length - 1][1] - trailTop);
                    } else if (trailPoints[trailPoints.length - 1][1] == trailBottom + 1) {
                        Screen.graphics.setColor(16737843);
                        Screen.graphics.fillRect(trailLeft, trailTop, 2, trailBottom + 1 - trailTop);
                        Screen.graphics.fillRect(trailLeft, trailBottom + 1, trailPoints[trailPoints.length - 1][0] - trailLeft, 2);
                    } else if (trailPoints[trailPoints.length - 1][0] == trailRight + 1) {
                        Screen.graphics.setColor(16737843);
                        Screen.graphics.fillRect(trailLeft, trailTop, 2, trailBottom + 1 - trailTop);
                        Screen.graphics.fillRect(trailLeft, trailBottom + 1, trailRight + 3 - trailLeft, 2);
                        Screen.graphics.fillRect(trailRight + 1, trailPoints[trailPoints.length - 1][1], 2, trailBottom + 1 - trailPoints[trailPoints.length - 1][1]);
                    } else if (trailPoints[trailPoints.length - 1][1] == trailTop) {
                        Screen.graphics.setColor(16737843);
                        Screen.graphics.fillRect(trailLeft, trailTop, 2, trailBottom + 1 - trailTop);
                        Screen.graphics.fillRect(trailLeft, trailBottom + 1, trailRight + 3 - trailLeft, 2);
                        Screen.graphics.fillRect(trailRight + 1, trailTop, 2, trailBottom + 1 - trailTop);
                        Screen.graphics.fillRect(trailPoints[trailPoints.length - 1][0], trailTop, trailRight + 3 - trailPoints[trailPoints.length - 1][0], 2);
                    }
                    for (int k = 0; k < trailPoints.length; ++k) {
                        // The green channel rises by 4864 / 256 = 19 per step. The head (k = 0)
                        // gets 8 steps, 152 more green, and the last two points get none.
                        Screen.graphics.setColor(16737843 + (trailPoints.length - k) / 2 * 4864);
                        Screen.graphics.fillRect(trailPoints[k][0], trailPoints[k][1], 2, 2);
                    }
                    // While the head is within 2..20 px of the left edge near the top, just after
                    // a lap, a white double frame flashes around the preview.
                    if (trailPoints[0][0] >= trailLeft + 2 && trailPoints[0][0] <= trailLeft + 20 && trailPoints[0][1] < trailTop + 10) {
                        Screen.graphics.setColor(16777215);
                        Screen.graphics.drawRect((320 - previewImg.getWidth()) / 2 - 2, 68, previewImg.getWidth() + 1 + 2, previewImg.getHeight() + 1 + 2);
                        Screen.graphics.drawRect((320 - previewImg.getWidth()) / 2 - 3, 67, previewImg.getWidth() + 5, previewImg.getHeight() + 5);
                    }
                    // The head landing on trailLeft + 2 near the top counts as a finished lap. It
                    // moves to the next game, wrapping 3 to 1, and restarts the reveal. This is
                    // held back while the download dialog is open.
                    if (trailPoints[0][0] == trailLeft + 2 && trailPoints[0][1] < trailTop + 10 && !Dialog.isOpen()) {
                        selectedIndex = selectedIndex == 3 ? 1 : selectedIndex + 1;
                        sparkleTick = 0;
                    }
                }
                Screen.graphics.setColor(16777215);
                // Page indicator: a white strip inside the frame's bottom-left corner holding
                // three 17x8 cells spaced 18 px apart. The selected cell is red and carries the
                // images[13] marker.
                Screen.graphics.fillRect(trailLeft + 2, trailBottom - 10, 56, 10);
                final Image iconImg = images[10];
                for (int i = 0; i < 3; ++i) {
                    if (selectedIndex - 1 == i) {
                        Screen.graphics.setColor(16711680);
                    } else {
                        Screen.graphics.setColor(3355443);
                    }
                    Screen.graphics.fillRect(trailLeft + i * 18 + 4, trailBottom - 9, 17, 8);
                    if (selectedIndex - 1 == i) {
                        Screen.graphics.drawImage(images[13], trailLeft + i * 18 + 10, trailBottom - 9, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // Each cell shows a 4x5 window of images[10], shifted left by i * 4, so cell 2
                    // draws the image 8 px left and shows its columns 8..11.
                    Screen.graphics.setClip(trailLeft + i * 18 + 10, trailBottom - 7, 4, 5);
                    Screen.graphics.drawImage(iconImg, trailLeft + i * 18 + 10 - (i << 2), trailBottom - 7, 20);
                    Screen.graphics.setClip(0, 0, 320, 240);
                }
                Screen.graphics.setColor(16777215);
                Screen.graphics.drawRect((320 - previewImg.getWidth()) / 2 - 1, 69, previewImg.getWidth() + 1, previewImg.getHeight() + 1);
                Screen.graphics.drawRect((320 - previewImg.getWidth()) / 2 - 4, 66, previewImg.getWidth() + 7, previewImg.getHeight() + 7);
                final int leftX = (320 - previewImg.getWidth()) / 2 - 5;
                final int rightX = (320 + previewImg.getWidth()) / 2 + 5;
                final int centerY = 70 + previewImg.getHeight() / 2;
                // The right arrow is the same image drawn with transform 3, the 180-degree
                // rotation. The halves of images[18] sit 5 px beyond each arrow.
                Screen.graphics.drawImage(images[0], leftX - ((slideDirection == 1) ? 5 : 0), centerY, Graphics.VCENTER | Graphics.RIGHT);
                Screen.graphics.drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 3, rightX + ((slideDirection == 2) ? 5 : 0), centerY, Graphics.VCENTER | Graphics.LEFT);
                Screen.graphics.drawRegion(images[18], 0, 0, images[18].getWidth() / 2, images[18].getHeight(), 0, leftX - ((slideDirection == 1) ? 5 : 0) - 5, centerY, Graphics.VCENTER | Graphics.RIGHT);
                Screen.graphics.drawRegion(images[18], images[18].getWidth() / 2, 0, images[18].getWidth() / 2, images[18].getHeight(), 0, rightX + ((slideDirection == 2) ? 5 : 0) + 5, centerY, Graphics.VCENTER | Graphics.LEFT);
                // Three label rows start 15 px below the preview's height and are spaced 23 px
                // apart.
                int textY = 70 + images[15].getHeight() + 15;
                for (int i = 0; i < 3; ++i) {
                    drawOutlinedText(Screen.graphics, MoreGameData.rowLabels[cardOrder[selectedIndex - 1] - 1][i], 160, textY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                    textY += 18 + 5;
                }
                slideDirection = 0;
                // While the dialog is open, keys are ignored. A confirmation switches to mode 204,
                // whose update saves the choice and opens the download URL.
                if (Dialog.isOpen()) {
                    if (Dialog.isConfirmed()) {
                        listener.switchTo(204);
                    }
                    return;
                }
                switch (Screen.keyCode) {
                    case -7: // SOFT_KEY_2
                        // From the intro the right soft key ends the MIDlet. Otherwise it returns
                        // to the main menu and nulls every image, so initCards reloads them next
                        // time.
                        if (fromIntro) {
                            STA.midlet.notifyDestroyed();
                            return;
                        }
                        listener.goToMainMenu();
                        if (images != null) {
                            for (int i = 0; i < 19; ++i) {
                                images[i] = null;
                            }
                            break;
                        }
                        break;
                    case -6: // SOFT_KEY_1
                        Dialog.show("T\u1ea3i game c\u00f3 th\u1ec3 s\u1ebd tho\u00e1t game hi\u1ec7n t\u1ea1i, x\u00e1c \u0111\u1ecbnh?", "X\u00e1c \u0111\u1ecbnh", "H\u1ee7y");
                        Dialog.close();
                        break;
                    case -5: // SELECT
                    case 103:
                        Dialog.show("T\u1ea3i game c\u00f3 th\u1ec3 s\u1ebd tho\u00e1t game hi\u1ec7n t\u1ea1i, x\u00e1c \u0111\u1ecbnh?", "X\u00e1c \u0111\u1ecbnh", "H\u1ee7y");
                        Dialog.close();
                        break;
                    case -4: // RIGHT
                    case 104:
                        // Both arrow keys cycle within 1..3 and put the trail head back at the
                        // top-left corner heading down, so the lap restarts for the new game.
                        selectedIndex = selectedIndex == 3 ? 1 : selectedIndex + 1;
                        slideDirection = 2;
                        trailPoints[0][0] = (320 - previewImg.getWidth()) / 2 - 3;
                        trailPoints[0][1] = trailTop;
                        trailDx = 0;
                        trailDy = 2;
                        sparkleTick = 0;
                        break;
                    case -3: // LEFT
                    case 102:
                        selectedIndex = selectedIndex == 1 ? 3 : selectedIndex - 1;
                        slideDirection = 1;
                        trailPoints[0][0] = (320 - previewImg.getWidth()) / 2 - 3;
                        trailPoints[0][1] = trailTop;
                        trailDx = 0;
                        trailDy = 2;
                        sparkleTick = 0;
                        break;
                }
                break;
            case 201:
                if (requestPending) {
                    return;
                }
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(0, 0, 320, 240);
                Screen.graphics.setColor(16777215);
                Screen.graphics.drawString("B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 quay l\u1ea1i", 160, 120, Graphics.TOP | Graphics.HCENTER);
                // Any key, meaning any keyCode other than the 268435455 value that showItem
                // stores, pauses the screen and returns to the main menu.
                if (Screen.keyCode != 268435455) {
                    Screen.setPaused(true);
                    listener.goToMainMenu();
                    return;
                }
                break;
            case 203:
                // The text is chosen the same way showItem chooses it, so showInfo receives the
                // same wording that loadInfo received.
                String text = "";
                switch (pendingAction) {
                    case 1:
                        text = feeTexts[pendingIndex];
                        break;
                    case 5:
                        text = MoreGameData.waitTexts[pendingIndex];
                        break;
                    case 10:
                        text = new StringBuffer().append("G\u1eedi th\u00e0nh c\u00f4ng, c\u00f2n c\u1ea7n g\u1eedi").append(MoreGameData.itemSends[pendingIndex] - sentCounts[pendingIndex]).append("tin,").append(MoreGameData.itemFees[pendingIndex] / MoreGameData.itemSends[pendingIndex]).append("\u0111\u1ed3ng/tin nh\u1eafn (ch\u01b0a g\u1ed3m ph\u00ed vi\u1ec5n th\u00f4ng).").toString();
                        break;
                    case 11:
                        text = MoreGameData.failTexts[pendingIndex];
                        break;
                    case 12:
                        text = MoreGameData.successTexts[pendingIndex];
                        break;
                }
                listener.showInfo(pendingAction, pendingIndex, text);
                switch (pendingAction) {
                    case 1:
                    case 10:
                        // The left icon, and the send on the left soft key, are offered only when
                        // messageBox.step returns true. The right soft key always declines through
                        // reportResult.
                        if (messageBox.step(true, 5, false, 2)) {
                            listener.drawLeftIcon();
                        }
                        listener.drawRightIcon();
                        switch (Screen.keyCode) {
                            case -7:
                                reportResult();
                                break;
                            case -6:
                                if (messageBox.step(true, 5, false, 2)) {
                                    showItem(5, pendingIndex);
                                }
                                break;
                        }
                        break;
                    case 11:
                        listener.drawLeftIcon();
                        listener.drawRightIcon();
                        switch (Screen.keyCode) {
                            case -7:
                                reportResult();
                                break;
                            case -6:
                                // After a failure, the left soft key goes back to the fee prompt,
                                // so the user can confirm and send again.
                                showItem(1, pendingIndex);
                                break;
                        }
                        break;
                    case 12:
                        listener.drawLeftIcon();
                        switch (Screen.keyCode) {
                            case -7:
                                // Either soft key accepts the finished item. Setting pendingAction
                                // to -1 stops later frames from handling step 12 again.
                                listener.onDialogChoice(true, pendingIndex);
                                pendingAction = -1;
                                break;
                            case -6:
                                listener.onDialogChoice(true, pendingIndex);
                                pendingAction = -1;
                                break;
                        }
                        break;
                }
                break;
            case 204:
                if (requestPending) {
                    return;
                }
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(0, 0, 320, 240);
                Screen.graphics.setColor(16777215);
                Screen.graphics.drawString("B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 quay l\u1ea1i", 160, 120, Graphics.TOP | Graphics.HCENTER);
                // After a download request, any key returns to the carousel mode it came from: 200
                // when entered from the intro, otherwise 202.
                if (Screen.keyCode != 268435455) {
                    Screen.setPaused(true);
                    if (fromIntro) {
                        listener.switchTo(200);
                        return;
                    }
                    listener.switchTo(202);
                    return;
                }
                break;
        }
    }

    /**
     * Exceptions from platformRequest are caught, so a failed request still leads to the "press
     * any key" view.
     */
    private void openUrl(String url) {
        requestPending = false;
        try {
            STA.midlet.platformRequest(url);
        } catch (Exception ex) {
        }
    }

    /**
     * The four 1 px offset passes are drawn only when outline and fill colours differ. Both calls
     * in render pass equal colours, so they draw a single pass.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setFont(Screen.font);
        if (outlineColor != color) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Sets the card order, resets the carousel animation and loads images.
     */
    private void initCards() {
        int tmp;
        // A zero first slot means no saved order, so the default 1, 2, 3 is used.
        if (cardOrder[0] == 0) {
            for (int i = 0; i < 3; ++i) {
                cardOrder[i] = i + 1;
            }
        }
        // Saved choice 1 rotates the order left, so [1,2,3] becomes [2,3,1]. Choice 2 swaps the
        // last two, so [1,2,3] becomes [1,3,2]. Any other value leaves the order as is.
        if (savedChoice != 0) {
            switch (savedChoice - 1) {
                case 0:
                    tmp = cardOrder[0];
                    cardOrder[0] = cardOrder[1];
                    cardOrder[1] = cardOrder[2];
                    cardOrder[2] = tmp;
                    break;
                case 1:
                    tmp = cardOrder[1];
                    cardOrder[1] = cardOrder[2];
                    cardOrder[2] = tmp;
                    break;
            }
        }
        selectedIndex = 1;
        bounceTick = 0;
        scrollX = 286;
        // Loading stops at the first failing slot, leaving that slot and later ones null, and
        // prints a message.
        if (images[0] == null) {
            try {
                for (int i = 0; i < 19; ++i) {
                    images[i] = Image.createImage("/moregame/" + i + ".png");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("L\u1ed7i khi t\u1ea3i th\u00eam \u1ea3nh game");
            }
        }
    }

    /**
     * Payment client callback: 1 means one message was sent and -1 means the send failed.
     */
    public final void onCommand(int answer) {
        switch (answer) {
            case 1: // one fee message sent
                // A limited item with 3 sends shows step 10 after the first and second successes,
                // and step 12 after the third. Unlimited items go straight to step 12 without
                // counting.
                if (MoreGameData.limited[pendingIndex]) {
                    ++sentCounts[pendingIndex];
                    buildFeeTexts();
                    if (sentCounts[pendingIndex] < MoreGameData.itemSends[pendingIndex]) {
                        showItem(10, pendingIndex);
                    } else {
                        showItem(12, pendingIndex);
                    }
                } else {
                    showItem(12, pendingIndex);
                }
                // All counts are written and committed after every success, so progress survives a
                // restart between sends.
                for (int i = 0; i < MoreGameData.itemCount; ++i) {
                    SaveStore.write(sentCounts[i], 1, i);
                }
                SaveStore.commit();
                break;
            case -1: // sending failed
                showItem(11, pendingIndex);
                break;
        }
    }

    public final boolean startItem(int index) {
        // Unlimited items can always start; limited ones only until all their sends are done. The
        // music track is saved before muting so it can be restored.
        if (!MoreGameData.limited[index] || sentCounts[index] < MoreGameData.itemSends[index]) {
            // Switching to mode 203 first lets render draw the fee prompt that showItem prepares.
            listener.switchTo(203);
            showItem(1, index);
            GameCanvas.savedTrack = Sound.musicTrack;
            GameCanvas.clearSoundState();
            return true;
        }
        return false;
    }

    /**
     * Exactly the negation of startItem's start condition: true only for limited items whose sends
     * are all done.
     */
    public final boolean isItemDone(int index) {
        return MoreGameData.limited[index] && sentCounts[index] >= MoreGameData.itemSends[index];
    }

    /**
     * Setting keyCode to 268435455 stops the key that triggered this step from also being handled
     * by the next render in the new step. The message box and renderer are created on first use;
     * showDialog and renderDialog rely on them existing.
     */
    private void showItem(int action, int index) {
        Screen.keyCode = 268435455;
        pendingAction = action;
        pendingIndex = index;
        if (messageBox == null) {
            messageBox = new MessageBox();
            messageBox.setColor(16777215);
            textRenderer = new TextRenderer();
        }
        switch (pendingAction) {
            case 1:
                listener.loadInfo(action, pendingIndex, feeTexts[pendingIndex]);
                break;
            case 5:
                listener.loadInfo(action, pendingIndex, MoreGameData.waitTexts[pendingIndex]);
                // Unpausing before sending lets the waiting screen animate until onCommand
                // delivers the result.
                Screen.setPaused(false);
                if (MoreGameData.realPayment) {
                    if (STA.midlet.getAppProperty("FeeMode") != null && STA.midlet.getAppProperty("FeeMode").equals("0")) {
                        // FeeMode "0" sends through sendPaid, using the per-message price (fee
                        // divided by sends) and the item's alternative port and size. Other modes
                        // use sendSms with the item's port and content. When realPayment is false,
                        // a fixed test message goes out instead.
                        feeHandler.sendPaid(MoreGameData.itemFees[pendingIndex] / MoreGameData.itemSends[pendingIndex], MoreGameData.altPorts[pendingIndex], MoreGameData.altSizes[pendingIndex]);
                    } else {
                        feeHandler.sendSms(MoreGameData.smsPorts[pendingIndex], MoreGameData.smsContents[pendingIndex]);
                    }
                } else {
                    feeHandler.sendSms("10086", "test");
                }
                break;
            case 10:
                // Same wording as render's case 10: remaining sends and per-message price, such as
                // 2 remaining at 5000 each.
                String text = new StringBuffer().append("G\u1eedi th\u00e0nh c\u00f4ng, c\u00f2n c\u1ea7n g\u1eedi").append(MoreGameData.itemSends[index] - sentCounts[index]).append("tin,").append(MoreGameData.itemFees[index] / MoreGameData.itemSends[index]).append("\u0111\u1ed3ng/tin nh\u1eafn (ch\u01b0a g\u1ed3m ph\u00ed vi\u1ec5n th\u00f4ng).").toString();
                listener.loadInfo(action, pendingIndex, text);
                break;
            case 11:
                listener.loadInfo(action, pendingIndex, MoreGameData.failTexts[pendingIndex]);
                break;
            case 12:
                listener.loadInfo(action, pendingIndex, MoreGameData.successTexts[pendingIndex]);
                break;
        }
    }

    /**
     * Only the text is used; the message box is sized to 300x240.
     */
    public final void showDialog(int action, int index, String text) {
        messageBox.setText(text);
        messageBox.setSize(300, 240);
    }

    /**
     * Steps 1, 10, 11 and 12 draw the message box at x 10, just under GameCanvas.infoY. Step 5
     * draws its own waiting screen.
     */
    public final void renderDialog(int action) {
        messageBox.setColor(7283977);
        switch (action) {
            case 1:
                textRenderer.draw(messageBox, 10, GameCanvas.infoY + 5, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(0, 0, 320, 240);
                Screen.graphics.setColor(16777215);
                int lineHeight = Screen.fontHeight;
                int textY = 120 - lineHeight;
                Screen.graphics.drawString(MoreGameData.waitTexts[pendingIndex], 160, textY, Graphics.TOP | Graphics.HCENTER);
                ++pulseTick;
                // pulseTick / 5 gives 0..5 dots 8 px apart from x 143. At tick 17 three dots
                // appear, at 143, 151 and 159.
                pulseTick %= 30;
                for (int x = 0; x < pulseTick / 5; ++x) {
                    Screen.graphics.fillRect(143 + (x << 3), textY + lineHeight + 5, 2, 2);
                }
                break;
            case 10:
                textRenderer.draw(messageBox, 10, GameCanvas.infoY + 5, Graphics.TOP | Graphics.LEFT);
                break;
            case 11:
                textRenderer.draw(messageBox, 10, GameCanvas.infoY + 5, Graphics.TOP | Graphics.LEFT);
                break;
            case 12:
                textRenderer.draw(messageBox, 10, GameCanvas.infoY + 5, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Reports a decline for the current item to the listener.
     */
    private void reportResult() {
        listener.onDialogChoice(false, pendingIndex);
    }

    /**
     * Switches the listener to mode 60000 on any call.
     */
    public final void onDelay(final int timeout) {
        listener.switchTo(60000);
    }

    /**
     * Draws the animated footer sprites. Slots 3, 4 and 6 are loaded only when images[4] is null.
     * Advancing the shared frameTick here also affects the carousel frame in render.
     */
    public final void drawFooter(final Graphics graphics) {
        if (images[4] == null) {
            try {
                images[3] = Image.createImage("/moregame/3.png");
                images[4] = Image.createImage("/moregame/4.png");
                images[6] = Image.createImage("/moregame/6.png");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("L\u1ed7i khi t\u1ea3i th\u00eam \u1ea3nh game");
            }
        }
        ++frameTick;
        frameTick &= 0x3;
        graphics.drawRegion(images[3], 0, (frameTick < 2) ? 0 : (images[3].getHeight() / 2), images[3].getWidth(), images[3].getHeight() / 2, 0, 320, 240, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(images[4], 310, 236 + ((frameTick < 2) ? 0 : 2), Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(images[6], 225 + ((frameTick < 2) ? 0 : 2), 234, Graphics.BOTTOM | Graphics.LEFT);
    }
}
