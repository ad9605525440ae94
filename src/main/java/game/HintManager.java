/*
 * Runs one-off tutorial hints over gameplay, with all state held in static fields. A caller
 * requests a hint through setStep or update, and setStep marks it in shownSteps; while that entry
 * is 1, later requests for the same hint are ignored. render is then called every frame. It
 * advances the active hint's timer or completion check, picks an automatic hint from coins,
 * failCount and attemptCount when none is active, and draws sprites or blinking text. Edge arrow
 * prompts are requested by setting rightHintPending or leftHintPending before render, which draws
 * and clears them.
 */
package game;

import engine.core.ui.Dialog;
import engine.core.ui.Screen;
import engine.core.ui.TextRenderer;
import engine.core.input.Input;
import engine.core.image.Drawer;
import engine.core.game.view.Camera;

public final class HintManager {
  /**
   * Any negative value means no hint is active; setStep stores negatives as they are.
   */
  private static int step = -1;
  /**
   * Phase of steps 8 and 9. At 0 they wait for player role 1, and at 1 they wait for the flag or
   * the timeout.
   */
  private static int subStep;
  /**
   * Frames since the current step started. It is incremented once per render call while a step is
   * active and compared against the 55 or 60 frame timeouts.
   */
  private static int stepTimer;
  /**
   * One slot per key checked by step 0. It is only allocated when step 0 starts, so render must
   * not reach step 0 before setStep(0).
   */
  private static boolean[] keysPressed;
  /**
   * Indexed by step number, set to 1 once that step has started. Its length of 15 limits
   * non-negative steps to 0..14, or setStep throws ArrayIndexOutOfBoundsException.
   */
  public static int[] shownSteps = new int[15];
  
  /**
   * Set to 1 by item type 4 in showItemHint.
   */
  public static int momotaroActive = 0;
  /**
   * showIntro queues its message only while this is below 1, and reset leaves it untouched.
   */
  public static int introCount = 0;
  public static boolean hintEnabled = false;
  public static int failCount = 0;
  public static int attemptCount;
  
  /**
   * Set when update lands on step 10; nothing here clears it.
   */
  public static boolean pendingExit = false;
  /**
   * render clears both flags every frame, so a caller must set them again each frame to keep an
   * arrow visible.
   */
  public static boolean rightHintPending = false;
  public static boolean leftHintPending = false;

  /**
   * Maps item types 1 to 9 to a pickup dialog, and any other value does nothing. Only type 4 also
   * changes state, by enabling momotaroActive.
   */
  public static void showItemHint(int itemType) {
    switch (itemType) {
      case 1:
        Dialog.show("Nhận “Bánh Rán Nhỏ”, đã hồi phục một phần sinh mệnh!", -1);
        return;
      case 2:
        Dialog.show("Nhận “Bánh Rán Đại”, sinh mệnh tối đa của mọi người đã tăng lên!", -1);
        return;
      case 3:
        Dialog.show("Thanh thể lực của Nobita đã tăng lên!", -1);
        return;
      case 4:
        Dialog.show("Doraemon nhận được “Viên Thuần Hóa hiệu Momotaro x5”!", -1);
        momotaroActive = 1;
        return;
      case 5:
        Dialog.show("Nhận 1 “Phiến Đá Bí Ẩn”! Có thể xem trong mục Phiến Đá ở menu.", -1);
        return;
      case 6:
        Dialog.show("Nhận “Giày Bay”! Doraemon có thể nhảy 2 lần liên tiếp rồi!", -1);
        return;
      case 7:
        Dialog.show("Nhận được “Gậy Điều Khiển Côn Trùng”, có thể cưỡi chuồn chuồn ở vùng đồng cỏ rồi!", -1);
        return;
      case 8:
        Dialog.show("Nhận được “Cần Câu Lòng Đất” chuyên dụng của Nobita!", -1);
        return;
      case 9:
        Dialog.show("Nhận được “Bàn Tay Ảo Thuật” chuyên dụng của Nobita!", -1);
        return;
      default:
        return;
    }
  }
  
  /**
   * Shows the island-map hint only the first time it is called, because introCount only ever goes
   * up.
   */
  public static void showIntro() {
    if (introCount < 1) {
      introCount++;
      BattleScreen.queueMessage("Ở đây có thể thấy toàn cảnh đảo Kỳ Diệu. Dùng phím hướng điều khiển con trỏ, chọn màn để thử thách nhé!");
      Screen.resetInput();
    }
  }
  
  /**
   * Clears the counters and the active hint, but not shownSteps or introCount, so hints that were
   * already shown stay suppressed afterwards.
   */
  public static void reset() {
    failCount = 0;
    attemptCount = 0;
    step = -1;
    subStep = 0;
    stepTimer = 0;
    ScriptRunner.areaTriggered = false;
  }
  
  /**
   * A negative value just cancels the current hint. A non-negative one restarts subStep and
   * stepTimer, unless that step was already shown.
   */
  public static void setStep(int newStep) {
    if (newStep < 0) {
        step = newStep;
        return;
    }
	    
    // An already shown step is ignored, so whatever step was running keeps running with its own
    // timer.
    if (shownSteps[newStep] == 1) {
      return;
    }
    step = newStep;
    subStep = 0;
    stepTimer = 0;
    if (newStep == 0) {
      // A fresh array each time, so presses from an earlier run of step 0 never count.
      keysPressed = new boolean[5];
    }
    shownSteps[newStep] = 1;
  }
  
  /**
   * setStep may ignore newStep, so the switch acts on whatever step is current afterwards. For
   * steps 8 and 9, role 1 moves the controller to state 1 and skips the waiting phase. Any other
   * role sends it to state 19.
   */
  public static void update(int newStep, GameController controller) {
    setStep(newStep);
    switch (step) {
        default:
            return;
        case 8:
        case 9:
            if (controller.player.getRole() != 1) {
                controller.setNextState(19);
                return;
            }
            controller.setNextState(1);
            subStep = 1;
            return;
        case 10:
            pendingExit = true;
            return;
    }
  }
  
  public static void render(int screenX, int screenY, GameController controller) {
    // While Input.isRunning is true, only step 10 is drawn. No timer advances and the pending
    // arrows are neither drawn nor cleared.
    if (Input.isRunning()) {
      switch (step) {
          default:
              return;
          case 10:
              Drawer d = Gfx.drawer(10);
              d.setFrame(20);
              // Falls back to text when the sprite frame has no image.
              if (d.image != null) {
                  d.drawAt(screenX + 18, screenY, 6);
                  return;
              }
              TextRenderer.drawText("Bấm phím số", 16759282, 7930113, screenX + 18, screenY - 9, 20);
              return;
      }
    }
    if (rightHintPending) {
      drawPrompt(316, 120, true);
    }
    if (leftHintPending) {
      drawPrompt(4, 120, false);
    }
    rightHintPending = false;
    leftHintPending = false;
    // The else-if order sets priority. While coins > 0, hints 2 and 4 are never requested, even
    // after hint 1 has been shown, because setStep(1) is then ignored and step stays -1.
    if(step < 0){
        if (GameController.coins > 0) {
          setStep(1);
        }
        else if (failCount >= 3) {
          setStep(2);
        }
        else if(attemptCount >= 3){
		  setStep(4);
		}
    }else{
        switch (step) {
            case 0:
              // Each of the five slots is set by its own key code or pair of codes. Slots stay set
              // until step 0 starts again.
              if (Screen.keyCode == -4 || Screen.keyCode == 104) {
                keysPressed[0] = true;
              }
              if (Screen.keyCode == -3 || Screen.keyCode == 102) {
                keysPressed[1] = true;
              }
              if (Screen.keyCode == 121) {
                keysPressed[2] = true;
              }
              if (Screen.keyCode == -1 || Screen.keyCode == 116) {
                keysPressed[3] = true;
              }
              if (Screen.keyCode == 114) {
                keysPressed[4] = true;
              }
              boolean allPressed = true;
              for (int i = 0; i < keysPressed.length; i++) {
                if (!keysPressed[i]) {
                  allPressed = false;
                  break;
                }
              }
              // Without all five keys, the stepTimer > 60 check first passes when the timer reads
              // 61, so the hint lasts 62 render calls.
              if (allPressed || stepTimer > 60) {
                setStep(-1);
                break;
              } 
            break;
            case 1:
              // With stepTimer starting at 0, the > 55 check first passes at 56, so without either
              // key code the hint stays for 57 render calls.
              if (103 == Screen.keyCode ||  Screen.keyCode == -5 || stepTimer > 55) {
                  setStep(-1);
              }
              break;
            case 2:
            case 4:
            case 6:
              if (stepTimer > 55) {
                setStep(-1);
              }
              break;
            case 3:
              if (stepTimer > 55 || 109 == Screen.keyCode) {
                setStep(-1);
              }
              break;
            case 7:
              // Ends early once the controller reaches state 3.
              if (stepTimer > 55 || controller.state == 3) {
                setStep(-1);
              }
              break;
            case 8:
              // Steps 8 and 9 run in two phases. They first wait for player role 1, then restart
              // the timer and wait for flag 8 (or 4) or 61 frames.
              if (subStep == 0) {
                if (controller.player.getRole() == 1) {
                  subStep = 1;
                  controller.setNextState(1);
                  stepTimer = 0;
                }
                break;
              } 
              if (stepTimer > 60 || controller.player.hasFlag(8)) {
                setStep(-1);
              } 
            break;
            case 9:
              if (subStep == 0) {
                if (controller.player.getRole() == 1) {
                  subStep = 1;
                  controller.setNextState(1);
                  stepTimer = 0;
                }
                break;
              } 
              if (stepTimer > 60 || controller.player.hasFlag(4)) {
                setStep(-1);
              } 
            break;
            default:
                break;
        }
        // Runs even when a case has just set step to -1. The value is harmless then, because the
        // next non-negative setStep resets it.
        stepTimer++; 
    }
    // Drawing uses step after the updates above, so a hint requested this frame draws at once and
    // a hint ended this frame draws nothing.
    switch (step) {
      case 0:
        Drawer d = Gfx.drawer(10);
        // Draws frames 9 to 13 only for keys not yet pressed, placed around the anchor. The wave
        // offset pushes each outward or upward.
        for (int i = 0; i < 5; i++) {
          if (!keysPressed[i]) {
            d.setFrame(i + 9);
            if (i == 0) {
              d.drawAt(Camera.toScreenX(screenX) + 30 + GameCanvas.currentWaveOffset(), Camera.toScreenY(screenY) - 20, 6);
            }
            if (i == 1) {
              d.drawAt(Camera.toScreenX(screenX) - 30 - GameCanvas.currentWaveOffset(), Camera.toScreenY(screenY) - 20, 10);
            }
            if (i == 2) {
              d.drawAt(Camera.toScreenX(screenX) + 30 + GameCanvas.currentWaveOffset(), Camera.toScreenY(screenY) - 50 - GameCanvas.currentWaveOffset(), 36);
            }
            if (i == 3) {
              d.drawAt(Camera.toScreenX(screenX), Camera.toScreenY(screenY) - 50 - GameCanvas.currentWaveOffset(), 33);
            }
            if (i == 4) {
              d.drawAt(Camera.toScreenX(screenX) - 30 - GameCanvas.currentWaveOffset(), Camera.toScreenY(screenY) - 50 - GameCanvas.currentWaveOffset(), 40);
            }
          }
        }
        return;
      case 1:
        d = Gfx.drawer(10);
        d.setFrame(6);
        d.drawAt(Camera.toScreenX(screenX), Camera.toScreenY(screenY) - 40, 33);
        int drawX = Camera.toScreenX(screenX) - 64;
        int drawY = Camera.toScreenY(screenY) - 40 - 17;
        Drawer mainHand = Gfx.drawer(10);
        // frameCounter / 2 % 2 gives 0,0,1,1,..., a toggle every two frames. For example,
        // frameCounter 5 gives 2 % 2 = 0, so frame 2 is drawn and the extra frames 0 and 1 appear.
        mainHand.setFrame(2 + GameCanvas.frameCounter / 2 % 2);
        mainHand.drawAt(drawX, drawY, 33);
        if (GameCanvas.frameCounter / 2 % 2 == 0) {
          mainHand.setFrame(0);
          mainHand.drawAt(drawX, drawY - 14, 33);
          mainHand.setFrame(1);
          mainHand.drawAt(drawX, drawY - 2, 33);
        } 
        mainHand.setFrame(4);
        // The top frame sits 7 pixels up on the even half and 9 on the odd half, making it bob.
        mainHand.drawAt(drawX, drawY - ((GameCanvas.frameCounter / 2 % 2 == 0) ? 7 : 9), 33);
        return;
      case 2:
        // The text is drawn only on the even half of the two-frame toggle, so it blinks.
        if (GameCanvas.frameCounter / 2 % 2 == 0) {
          TextRenderer.drawShadowText("Viên thuần hóa uy lực lớn, nhưng số lượng có hạn!", 3349513, 16771775, 75, 64, 17);
          return;
        }
        return;
      case 3:
        d = Gfx.drawer(10);
        d.setFrame(7);
        d.drawAt(Camera.toScreenX(screenX) + 4, Camera.toScreenY(screenY) - 50, 33);
        drawX = Camera.toScreenX(screenX) - 64;
        drawY = Camera.toScreenY(screenY) - 50;
        mainHand = Gfx.drawer(10);
        mainHand.setFrame(2 + GameCanvas.frameCounter / 2 % 2);
        mainHand.drawAt(drawX, drawY, 33);
        if (GameCanvas.frameCounter / 2 % 2 == 0) {
          mainHand.setFrame(0);
          mainHand.drawAt(drawX, drawY - 14, 33);
          mainHand.setFrame(1);
          mainHand.drawAt(drawX, drawY - 2, 33);
        } 
        mainHand.setFrame(5);
        mainHand.drawAt(drawX, drawY - ((GameCanvas.frameCounter / 2 % 2 == 0) ? 7 : 9), 33);
        return;
      case 4:
        if (GameCanvas.frameCounter / 2 % 2 == 0) {
          TextRenderer.drawShadowText("Đòn tấn công của Nobita sẽ tiêu hao thể lực!", 3349513, 16771775, 75, 64, 17);
          return;
        }
        return;
      case 6:
        d = Gfx.drawer(10);
        d.setFrame(8);
        d.drawAt(Camera.toScreenX(screenX) + 4, Camera.toScreenY(screenY) - 50, 33);
        drawX = Camera.toScreenX(screenX) + 15;
        drawY = Camera.toScreenY(screenY) - 50;
        mainHand = Gfx.drawer(10);
        mainHand.setFrame(2 + GameCanvas.frameCounter / 2 % 2);
        mainHand.drawAt(drawX, drawY, 33);
        if (GameCanvas.frameCounter / 2 % 2 == 0) {
          mainHand.setFrame(0);
          mainHand.drawAt(drawX, drawY - 14, 33);
          mainHand.setFrame(1);
          mainHand.drawAt(drawX, drawY - 2, 33);
        } 
        mainHand.setFrame(16);
        mainHand.drawAt(drawX, drawY - ((GameCanvas.frameCounter / 2 % 2 == 0) ? 7 : 9), 33);
        return;
      case 7:
        if (GameCanvas.frameCounter / 2 % 2 == 0) {
          TextRenderer.drawShadowText("Phím mềm phải để mở menu", 16512451, 5715467, 310, 237, 40);
          return;
        }
        return;
      case 8:
      case 9:
        d = Gfx.drawer(10);
        // Frame 17 shows while waiting for role 1. Then step 8 shows frame 18 and step 9 shows
        // frame 19.
        if (subStep == 0) {
          d.setFrame(17);
          d.drawAt(160, Camera.toScreenY(screenY) - 50, 33);
          return;
        } 
        d.setFrame((step == 8) ? 18 : 19);
        d.drawAt(160, Camera.toScreenY(screenY) - 50, 33);
        return;
    }
  }
  
  /**
   * Draws a bobbing arrow and box at x centerX with y fixed around 120. The box is placed 16
   * pixels inward from the arrow, and frame 0 is added only on the odd half of the two-frame
   * toggle.
   */
  private static void drawPrompt(int centerX, int arrowY, boolean pointRight) {
    Drawer arrow = Gfx.drawer(10);
    if (pointRight) {
      arrow.setFrame(14);
      arrow.drawAt(centerX + GameCanvas.frameCounter / 2 % 2, 120, 10);
      int boxY = 120 + GameCanvas.frameCounter / 2 % 2;
      arrow.setFrame(15);
      arrow.drawAt(centerX - 16, boxY, 10);
      arrow.setFrame(0);
      if (GameCanvas.frameCounter / 2 % 2 == 1) {
        arrow.drawAt(centerX - 16 - 4, boxY - 16, 33);
      }
    } else {
      arrow.setFrame(14);
      // The left arrow uses the four-argument drawAt with 2 as its last argument.
      arrow.drawAt(centerX + GameCanvas.frameCounter / 2 % 2, 120, 6, 2);
      int boxY = 120 + GameCanvas.frameCounter / 2 % 2;
      arrow.setFrame(15);
      arrow.drawAt(centerX + 16, boxY, 6);
      arrow.setFrame(0);
      if (GameCanvas.frameCounter / 2 % 2 == 1) {
        arrow.drawAt(centerX + 16 + 4, boxY - 16, 33);
      }
    } 
  }
}
