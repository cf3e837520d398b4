/*
 * The base of the lightweight text components: it holds the text, the caret, the selection, the
 * editable flag and the character limit, and the geometry that paint and the input method requests
 * share. Its constructor creates the InputMethodUtil that registers the input-method listener, so
 * the platform's input method composes straight into the text.
 */
package oracle.ewt.lwAWT.lwText;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.im.InputMethodRequests;

import oracle.ewt.lwAWT.lwText.im.InputMethodUtil;

public abstract class LWCommonText extends Component
{
  /** Space between the component's top left corner and its first row.*/
  private static final int MARGIN = 2;

  private String          _text = "";
  private int             _caretPosition = 0;
  private int             _selectionStart = 0;
  private int             _selectionEnd = 0;
  private boolean         _editable = true;
  /** No limit is Integer.MAX_VALUE.*/
  private int             _maximumChars = Integer.MAX_VALUE;
  /** Whether the input method's cached text layout still matches the display text.*/
  private boolean         _validTextLayout = false;
  private TextListener    _textListener;
  private InputMethodUtil _imeUtil;

  public LWCommonText()
  {
    _imeUtil = new InputMethodUtil(this);
  }

  /** The input method asks its questions about the text through these requests.*/
  public InputMethodRequests getInputMethodRequests()
  {
    return _imeUtil.getInputMethodRequests();
  }

  public String getText()
  {
    return _text;
  }

  public int getTextLength()
  {
    return _text.length();
  }

  /**
   * Inserts str at pos; nothing is inserted when the text would grow past the maximum.
   */
  public void insert(String str, int pos)
  {
    replaceRange(str, pos, pos);
  }

  /**
   * Replaces the characters from start to end with str, or deletes them when str is null. Nothing
   * changes when the text would grow past the maximum. The caret stays on its character, or moves
   * to start when it stood inside the range, and no selection is left.
   */
  public void replaceRange(String str, int start, int end)
  {
    String s = (str == null) ? "" : str;
    if (_text.length() - (end - start) + s.length() > _maximumChars)
      return;
    _text = _text.substring(0, start) + s + _text.substring(end);
    if (_caretPosition >= end)
      _caretPosition += s.length() - (end - start);
    else if (_caretPosition > start)
      _caretPosition = start;
    _selectionStart = _selectionEnd = _caretPosition;
    repaint();
  }

  public int getCaretPosition()
  {
    return _caretPosition;
  }

  /** Selects the characters from start to end and leaves the caret at end.*/
  public void select(int start, int end)
  {
    _selectionStart = start;
    _selectionEnd = end;
    _caretPosition = end;
  }

  public int getSelectionStart()
  {
    return _selectionStart;
  }

  public int getSelectionEnd()
  {
    return _selectionEnd;
  }

  public boolean isEditable()
  {
    return _editable;
  }

  public void setEditable(boolean editable)
  {
    _editable = editable;
  }

  public int getMaximumChars()
  {
    return _maximumChars;
  }

  public void setMaximumChars(int max)
  {
    _maximumChars = max;
  }

  public void addTextListener(TextListener l)
  {
    _textListener = AWTEventMulticaster.add(_textListener, l);
  }

  /** Hands a text event raised for this component to its text listeners.*/
  public void redispatchEvent(AWTEvent e)
  {
    if (e instanceof TextEvent && _textListener != null)
      _textListener.textValueChanged((TextEvent)e);
  }

  public void invalidateTextLayout()
  {
    _validTextLayout = false;
  }

  public void validateTextLayout()
  {
    _validTextLayout = true;
  }

  public boolean isValidTextlayout()
  {
    return _validTextLayout;
  }

  /**
   * The box, one row high, in which paint draws the character at pos; rows end at '\n'.
   */
  public Rectangle modelToView(int pos)
  {
    FontMetrics fm = getFontMetrics(getFont());
    int rowStart = _text.lastIndexOf('\n', pos - 1) + 1;
    long row = _text.substring(0, rowStart).chars().filter(c -> c == '\n').count();
    return new Rectangle(MARGIN + fm.stringWidth(_text.substring(rowStart, pos)),
                         MARGIN + (int)row * fm.getHeight(),
                         (pos < _text.length()) ? fm.charWidth(_text.charAt(pos)) : 0,
                         fm.getHeight());
  }

  /** The position of the character drawn at x, y, or -1 when there is none.*/
  public int viewToModel(int x, int y)
  {
    for (int pos = 0; pos < _text.length(); pos++)
    {
      if (modelToView(pos).contains(x, y))
        return pos;
    }
    return -1;
  }

  /**
   * Draws the row of text that starts at rowStart, or, while a composition is pending, the
   * highlighted layout of that row. An empty row has no layout.
   */
  void paintRow(Graphics g, String row, int rowStart)
  {
    Rectangle r = modelToView(rowStart);
    int baseline = r.y + getFontMetrics(getFont()).getAscent();
    g.setColor(getForeground());
    g.setFont(getFont());
    if (row.length() > 0)
      _imeUtil.makeRowString(rowStart, row.length());
    if (row.length() == 0 || !InputMethodUtil.paintDisplayText(_imeUtil, g, r.x, baseline))
      g.drawString(row, r.x, baseline);
  }
}
