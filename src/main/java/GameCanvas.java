/*
 * Runs the game's frame loop on a full-screen canvas and turns key presses into action codes.
 * startThread launches run, which asks for a repaint each frame, waits for it to finish and then
 * sleeps out the rest of the frame delay; stopThread ends the loop. Each paint points
 * screenGraphics at the offscreen buffer, or at the screen when there is none, lets Main draw,
 * adds the corner texts and then copies the buffer out. keyPressed stores an action code that the
 * game reads with getAction and resets with clearAction. Visibility changes go to Main with the
 * flag inverted: hidden passes true.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable
{

  private Main game;
  private int frameDelay;
  /**
   * Volatile so the loop thread sees stopThread's null and leaves at its next identity check.
   */
  private volatile Thread thread;
  private int action;
  private String leftCornerText;
  private String rightCornerText;
  private Image buffer;
  /**
   * Main's drawing target, valid only while paint is running; with a buffer it draws offscreen.
   */
  public Graphics screenGraphics;
  public Graphics bufferGraphics;
  public static int bufferHeight;
  public static int bufferWidth;
  public static int prevAction = -1;
  public static int lastKeyCode = 0;
  /**
   * Cleared once longer than 10 characters, so it keeps only the last few key codes.
   */
  String keyLog = "";

  public GameCanvas(Main game, int frameDelay, boolean defaultDoubleBuffered)
  {
    setFullScreenMode(true);

    bufferWidth = 128;
    bufferHeight = 128;

    this.game = game;

    this.frameDelay = frameDelay;

    if (defaultDoubleBuffered)
    {
      // Without this buffer, paint draws straight onto the screen Graphics.
      buffer = Image.createImage(bufferWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
    }
  }

  public final synchronized void startThread()
  {
    // Refuses to start a second loop while one is running.
    if (thread != null)
      return;
    thread = new Thread(this);
    thread.start();
  }

  public final synchronized void stopThread()
  {
    // Does not interrupt; the loop sees the mismatch and exits within one frame.
    thread = null;
  }

  public final void showNotify()
  {
    game.onVisibilityChanged(false);
  }

  public final void hideNotify()
  {
    game.onVisibilityChanged(true);
  }

  public final void run()
  {
    Thread currentThread = Thread.currentThread();

    try
    {
      while (true)
      {
        long startTime = System.currentTimeMillis();

        if (currentThread != thread) {
          break;
        }

        
        repaint(0, 0, bufferWidth, bufferHeight);
        // Blocks until paint has run, so the measured frame time includes drawing.
        serviceRepaints();

        long updateTime;
        // With frameDelay 50, a 20 ms frame sleeps 30 ms; a 60 ms frame still sleeps 10 ms so
        // other threads get time.
        if ((updateTime = System.currentTimeMillis() - startTime) < frameDelay)
          try
          {
            Thread.sleep(frameDelay - updateTime);
          }
          catch (Exception e) { } else {
          try {
            Thread.sleep(10L);
          }
          catch (Exception ex)
          {
          }
        }
      }

      return;
    }
    catch (Exception e) {
      System.out.println("exce run in :" + e.toString()); }
  }

  public final void paint(Graphics g)
  {
    // Cleared every frame, so drawTexts draws nothing unless a text is set during the current
    // paint.
    leftCornerText = null;
    rightCornerText = null;

    if (buffer == null)
      screenGraphics = g;
    else
    {
      screenGraphics = bufferGraphics;
    }

    game.paint();
    drawTexts();

    if (buffer != null)
      g.drawImage(buffer, 0, 0, 0);
  }

  protected final void keyPressed(int keyCode)
  {
    lastKeyCode = keyCode;
    if (keyLog.length() > 10)
      keyLog = "";
    keyLog += lastKeyCode + " ";

    int key;
    // Negative key codes fold onto positives, so soft keys -1000 and -1001 and their positives map
    // alike; the 2 and 8 keys become 1 and 2.
    switch (key = Math.abs(keyCode))
    {
    case 1001:
      action = 6;
      break;
    case 1000:
      action = 7;
      break;
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    // These keys use their own code as the action, for example KEY_NUM5 gives 53; keys not listed
    // leave the previous action in place.
    case KEY_NUM0:
    case KEY_NUM3:
    case KEY_NUM5:
    case KEY_NUM6:
    case KEY_NUM9:
      action = key;
      break;
    case KEY_NUM2:
      action = 1;
      break;
    case KEY_NUM8:
      action = 2;
      break;
    }
  }

  protected final void keyReleased(int keyCode)
  {
  }

  public final void resetAction()
  {
    clearAction();
  }

  public final int getAction()
  {
    return action;
  }

  public final void clearAction()
  {
    action = 0;
  }

  public final void drawTexts()
  {
    if (leftCornerText != null)
    {
      // 16777215 is 0xFFFFFF, white as an RGB value.
      screenGraphics.setColor(16777215);
      screenGraphics.drawString(leftCornerText, 0, bufferHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    if (rightCornerText != null)
    {
      screenGraphics.setColor(16777215);
      screenGraphics.drawString(rightCornerText, bufferWidth, bufferHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }
}
