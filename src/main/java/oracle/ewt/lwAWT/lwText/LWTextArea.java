/*
 * A lightweight text component of several rows, split at '\n'. While an input method composes,
 * each row is painted from its own slice of the highlighted display text (makeRowString).
 */
package oracle.ewt.lwAWT.lwText;

import java.awt.Graphics;

public class LWTextArea extends LWCommonText
{
  /** Draws the text row by row.*/
  public void paint(Graphics g)
  {
    int rowStart = 0;
    for (String row : getText().split("\n", -1))
    {
      paintRow(g, row, rowStart);
      rowStart += row.length() + 1;
    }
  }
}
