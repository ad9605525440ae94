/*
 * Shows two logo images in turn on a 320x240 screen, 25 paint calls each, then drops them and
 * calls manager.switchTo(6); loadImages must run first, since paint draws both logos and the
 * second logo supplies the background colour.
 */
package app.splash;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.ui.Screen;
import game.GameCanvas;

public final class SplashScreen
{
  private GameCanvas manager;
  private int backColor;
  private int frame;
  private Image firstLogo;
  private Image secondLogo;

  public SplashScreen(GameCanvas manager)
  {
    this.manager = manager;
  }

  /**
   * Reads /logores/<name>.png; on IOException it prints the stack trace and returns null.
   */
  private static Image loadLogo(String name) {
    try {
      return Image.createImage("/logores/" + name + ".png"); } catch (IOException e) {
      e.printStackTrace(); }
    return null;
  }

  public final void loadImages() {
    this.frame = 0;

    this.firstLogo = loadLogo("0");
    this.secondLogo = loadLogo("1");
    int[] rgb = new int[1];
    // The background colour is taken from the top-left pixel of the second logo.
    this.secondLogo.getRGB(rgb, 0, 1, 0, 0, 1, 1);

    // Masks off the alpha byte so only 24-bit RGB remains, e.g. 0xFF102030 becomes 0x102030.
    this.backColor = (rgb[0] & 0xFFFFFF);

    System.out.println("spBackColor = " + this.backColor);
  }

  public final void paint(Graphics g)
  {
    int halfFrame = 25;
    Screen.graphics.setClip(0, 0, 320, 240);

    // Frames 0 to 24 show the first logo on white, and frames 25 to 49 show the second logo on
    // backColor.
    if (this.frame < halfFrame)
    {
      Screen.clear(16777215);
      Screen.graphics.drawImage(this.firstLogo, 160, 120, 3);
    }
    else if (this.frame < 50)
    {
      Screen.graphics.setClip(0, 0, 320, 240);
      Screen.clear(this.backColor);
      Screen.graphics.drawImage(this.secondLogo, 160, 120, 3);
    }

    this.frame += 1;

    if (this.frame >= 50)
    {
      // Dropping both references before System.gc lets the images be reclaimed.
      this.firstLogo = null;
      this.secondLogo = null;
      System.gc();
      this.manager.switchTo(6);
    }
  }
}
