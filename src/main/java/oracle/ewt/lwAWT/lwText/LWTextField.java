/*
 * A lightweight one-line text component. While an input method composes, the whole text is
 * painted as the highlighted layout that the component's InputMethodUtil keeps.
 */
package oracle.ewt.lwAWT.lwText;

import java.awt.Graphics;

public class LWTextField extends LWCommonText
{
  /** Draws the text on its one row.*/
  public void paint(Graphics g)
  {
    paintRow(g, getText(), 0);
  }
}
