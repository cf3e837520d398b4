/*
 * Answers the input method framework's requests about an LWCommonText: where the composed text or
 * the caret is drawn on screen, which composed character lies under a point, where composing
 * inserts, and the committed and selected text. It reads the component, the composition start and
 * the highlighted display text from the shared InputMethodUtil.
 */
package oracle.ewt.lwAWT.lwText.im;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.text.CharacterIterator;

import oracle.ewt.lwAWT.lwText.LWCommonText;

class InputMethodRequestsHandler implements InputMethodRequests
{
  private InputMethodUtil _imeUtil;

  public InputMethodRequestsHandler(InputMethodUtil imeUtil)
  {
    _imeUtil = imeUtil;
  }

  /**
   * The number of composed characters: those from the composition start that the display text
   * marks with an input method highlight.
   */
  private int _getComposedLength()
  {
    AttributedCharacterIterator text = _imeUtil.getDisplayText();
    int start = _imeUtil.getComposedStart();
    int n = 0;
    if (text != null && start >= 0)
    {
      for (char c = text.setIndex(start); c != CharacterIterator.DONE &&
           text.getAttributes().containsKey(TextAttribute.INPUT_METHOD_HIGHLIGHT); c = text.next())
        n++;
    }
    return n;
  }

  /** The screen box of that offset in the composed text, or of the caret when none is composed.*/
  public Rectangle getTextLocation(TextHitInfo offset)
  {
    LWCommonText textComponent = _imeUtil.getTextComponent();
    int pos = textComponent.getCaretPosition();
    if (offset != null && _getComposedLength() > 0)
      pos = _imeUtil.getComposedStart() + offset.getInsertionIndex();
    Rectangle r = textComponent.modelToView(pos);
    Point p = textComponent.getLocationOnScreen();
    r.translate(p.x, p.y);
    return r;
  }

  /** The offset in the composed text under the screen point, or null outside it.*/
  public TextHitInfo getLocationOffset(int x, int y)
  {
    LWCommonText textComponent = _imeUtil.getTextComponent();
    Point p = textComponent.getLocationOnScreen();
    int offset = textComponent.viewToModel(x - p.x, y - p.y) - _imeUtil.getComposedStart();
    return (offset >= 0 && offset < _getComposedLength()) ? TextHitInfo.leading(offset) : null;
  }

  /** The composition start while composing, else the caret.*/
  public int getInsertPositionOffset()
  {
    return (_getComposedLength() > 0) ? _imeUtil.getComposedStart() :
      _imeUtil.getTextComponent().getCaretPosition();
  }

  /** The component's text without the composed characters, from beginIndex to endIndex.*/
  public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
                                                      Attribute[] attributes)
  {
    String text = _imeUtil.getTextComponent().getText();
    int start = _imeUtil.getComposedStart();
    int n = _getComposedLength();
    if (n > 0)
      text = text.substring(0, start) + text.substring(start + n);
    return new AttributedString(text.substring(beginIndex, endIndex)).getIterator();
  }

  public int getCommittedTextLength()
  {
    return _imeUtil.getTextComponent().getTextLength() - _getComposedLength();
  }

  /** Undoing a commit is not supported.*/
  public AttributedCharacterIterator cancelLatestCommittedText(Attribute[] attributes)
  {
    return null;
  }

  public AttributedCharacterIterator getSelectedText(Attribute[] attributes)
  {
    LWCommonText textComponent = _imeUtil.getTextComponent();
    return new AttributedString(textComponent.getText().substring(
      textComponent.getSelectionStart(), textComponent.getSelectionEnd())).getIterator();
  }
}
