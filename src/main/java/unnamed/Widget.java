/*
 * Base for paintable UI elements with visibility and enabled flags; key and update hooks default
 * to doing nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
  public boolean visible;
  public boolean enabled;

  public abstract void paint(Graphics paramGraphics);

  public void onKey(int keyCode)
  {
  }

  public void onKeyReleased(int keyCode)
  {
  }

  public void update()
  {
  }
}
