/*
 * Holds the state shared by an LWCommonText, the listener that edits its text during input-method
 * composition and the InputMethodRequestsHandler: the component, the composition start, the
 * input-method caret and the highlighted display text. The constructor registers one
 * InputMethodListenerHandler as input-method, focus and key listener, so all three event kinds
 * update the same fields. Painting code calls paintDisplayText, which turns the display text, or
 * for a text area the row slice built by makeRowString, into a TextLayout drawn at a given point.
 */
package oracle.ewt.lwAWT.lwText.im;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import oracle.ewt.lwAWT.lwText.LWCommonText;
import oracle.ewt.lwAWT.lwText.LWTextArea;
import oracle.ewt.lwAWT.lwText.LWTextField;

public class InputMethodUtil
  {
  /**输入法输入的字符串需要显示在的组件*/
  private LWCommonText                _textComponent = null;
  /**输入法输入字符串的信息*/
  private transient TextLayout    _textLayout = null;
  /**
   * Iterator over the whole component text with the composed range highlighted.
   */
  private AttributedCharacterIterator    _dispStrItr = null;
  /**
   * Slice of the display text for one row, used only for LWTextArea and cleared together with the
   * display text.
   */
  private AttributedCharacterIterator    _dispRowStrItr = null;
  /**输入法输入之前,组件中文本字符串的长度信息*/
  private int                            _composedStringStart = -1;
  /**处理输入法输入的类*/
  private InputMethodRequestsHandler     _inputMethodRequestsHnd;
  /**
   * Caret reported by the last input method event.
   */
  private TextHitInfo                    _caret = null;

  public InputMethodUtil()
    {
    super();
    }

  public InputMethodUtil(LWCommonText t)
    {
    this();
    setTextComponent(t);
    // Created before the listener is registered, so getInputMethodRequests returns it once
    // construction ends.
    _inputMethodRequestsHnd = new InputMethodRequestsHandler(this);

    InputMethodListenerHandler handler = new InputMethodListenerHandler(this);
    t.addInputMethodListener(handler);
    t.addFocusListener(handler);
    t.addKeyListener(handler);
    }

  public void setTextComponent(LWCommonText t)
    {
    _textComponent = t;
    }

  public LWCommonText getTextComponent()
    {
    return _textComponent;
    }

  public InputMethodRequests getInputMethodRequests()
    {
    return _inputMethodRequestsHnd;
    }

  public AttributedCharacterIterator getDisplayText()
    {
    return _dispStrItr;
    }

  public void setDisplayText(AttributedCharacterIterator c)
    {
    _dispStrItr = c;
    if(c == null)
      _dispRowStrItr = null;
    }

  /**
   *  set the start location for the inputed string.
   *
   *  @param pos     Position in the string where inputted string start.
   */
  public void setComposedStart(int pos)
    {
    _composedStringStart = pos;
    }

  /**
   *  get the start location for the inputed string.
   */
  public int getComposedStart()
    {
    return _composedStringStart;
    }

  public void setIMECaret(TextHitInfo ti)
    {
    _caret = ti;
    }

  public TextHitInfo getIMECaret()
    {
    return _caret;
    }

  /**
   *  get the text layout for the inputed string.
   */
  public synchronized TextLayout getDisplayTextLayout()
    {
    // A text field rebuilds its layout from the whole display text only while the component
    // reports its layout invalid; a text area builds it from the row slice; otherwise the cached
    // layout is returned.
    if (_dispStrItr != null &&
        _dispStrItr.getEndIndex() >= _dispStrItr.getBeginIndex())
      {
      Graphics2D g = (Graphics2D)_textComponent.getGraphics();
      FontRenderContext frc = g.getFontRenderContext();
      g.dispose();
      if (_textComponent instanceof LWTextField &&
          !_textComponent.isValidTextlayout())
	_textLayout = new TextLayout(_dispStrItr, frc);
      else if (_textComponent instanceof LWTextArea &&
               _dispRowStrItr != null &&
               _dispRowStrItr.getEndIndex() >= _dispRowStrItr.getBeginIndex())
        _textLayout = new TextLayout(_dispRowStrItr, frc);
      }
     // Marks the layout valid so later calls reuse the cached layout until the listener
     // invalidates it again.
     _textComponent.validateTextLayout();
    return _textLayout;
    }

  /**
   * 在LWTextArea和LWTextField中如果有tb中有输入法输入的未定字符串
   * 则绘制这些字符串，同时改变图元中对应的区域
   * @param b 应为InputMethodUtil
   */
  public static boolean paintDisplayText(Object b, Graphics g, int x, int y) {
    // Returns true only when a layout was drawn; a non-InputMethodUtil argument, no display text
    // or no layout all give false.
    if (b instanceof InputMethodUtil) {
      InputMethodUtil imeUtil = (InputMethodUtil)b;
      if (imeUtil.getDisplayText() == null) {   //no display text
        return false;
      }
      TextLayout textlo = imeUtil.getDisplayTextLayout();
      if (textlo != null) {
        textlo.draw((Graphics2D)g, x, y);
        return true;
      }
      else {
        return false;
      }
    }
    return false;
  }

  public void makeRowString(int offset, int count){
    if(_dispStrItr != null && _textComponent instanceof LWTextArea){
      // Offset and count index into the display text, e.g. offset 10 and count 5 take characters
      // 10 to 14, re-indexed from 0.
      _dispRowStrItr = new AttributedString(_dispStrItr, offset, offset + count).getIterator();
      _dispRowStrItr.first();
    }
  }
}
