/*
 * Keeps an input method's in-progress composition inside an LWCommonText by writing it straight
 * into the component's text. Each text-changed event removes the composed characters left by the
 * previous event and inserts the newly committed characters one at a time. It then inserts the
 * still-composed characters and hands a highlighted copy of the whole text to the shared
 * InputMethodUtil for painting. The composition start, caret and display text live in that
 * InputMethodUtil, while the previous composed length, the original character limit and the last
 * event text stay here. A permanent focus loss commits whatever composition is pending, and the
 * next key release re-arms normal committing.
 */
package oracle.ewt.lwAWT.lwText.im;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;

import oracle.ewt.lwAWT.lwText.LWCommonText;

class InputMethodListenerHandler extends FocusAdapter
  implements InputMethodListener, KeyListener
{
  /**
  InputMethodListener to handle insert/replace text and caret location.
  */

  private InputMethodUtil _imeUtil;
  /**用于记住字符串的改变*/
  private AttributedString   _displayString;
  /**记住输入法输入的字符串的前一次长度信息*/
  private int             _oldComposedStrLen = 0;
  /**输入法的属性*/
  private static final    AttributedCharacterIterator.Attribute[] IM_ATTRIBUTES =
    new AttributedCharacterIterator.Attribute[] {TextAttribute.INPUT_METHOD_HIGHLIGHT};
  /**组件的最大字数*/
  private int             _originalMaxLen = 0;
  /** Text of the last input method event that still has composed characters.*/
  private AttributedCharacterIterator _text;
  /** Flag to keep invoke intermediate text update.*/
  private boolean                      _isTextcommitted = false;

  /**用于接收事件的IMUtil*/
  public InputMethodListenerHandler(InputMethodUtil imeUtil)
  {
    super();
    _imeUtil = imeUtil;
  }

  /**文本内容改变后会调用这个方法进行处理*/
  public void inputMethodTextChanged(InputMethodEvent event)
  {
    LWCommonText textComponent = _imeUtil.getTextComponent();
    //如果是不可编辑的直接返回
    if (!textComponent.isEditable())  return;
    // In the event text the committed characters come first and the still-composed characters
    // follow them.
    int committedCharacterCount = event.getCommittedCharacterCount();
    //得到输入法输入的字符串的迭代器
    AttributedCharacterIterator text = event.getText();
    //记住输入法输入的字符串的迭代器信息
    _text = text;
    StringBuffer sb = new StringBuffer();

    // The limit is read only when no composition is pending, because during a composition it has
    // been raised by the composed length further down and would be captured too large.
    if ( _oldComposedStrLen <= 0)
      _originalMaxLen = textComponent.getMaximumChars();

    int composedStart = _imeUtil.getComposedStart();
    // A negative start or no previous composition means a fresh composition that begins at the
    // caret; otherwise the new text replaces the old composition at the same start.
    if(_oldComposedStrLen <= 0 || composedStart < 0)//如果不是同一次输入过来的字符串
      composedStart = textComponent.getCaretPosition();//就把它放到光标处，否则concat到一起

    //取得组件中的字符串的长度，
    //当后面出现删除字符时，这里会自动修正
    int fullLen = textComponent.getTextLength();
    // Clamps the start so later ranges stay inside the text, e.g. when characters were deleted
    // while composing.
    if(fullLen < composedStart)//防止用输入法DELETE字符的时候越界
      composedStart = fullLen;

    //从组件中删除上次输入法输入的字符，再重新添加现在输入的字符入组件中
    if(fullLen < composedStart + _oldComposedStrLen)//防止用输入法DELETE字符的时候越界
      _oldComposedStrLen = fullLen - composedStart;

    if (_oldComposedStrLen > 0 && composedStart >= 0){
    	CharacterIterator text_iterator = _displayString.getIterator();//输入法输入之前的文本
        // sometimes _oldComposedStrLen is larger
        // than the actual changed text. Have to correct it here.
        if(text_iterator != null){
          // If the text shrank since the display copy was made, the old composed length is reduced
          // by the difference, e.g. copy length 10, text length 8, old length 3 gives 1, never
          // below 0.
          int count_diff = text_iterator.getEndIndex() - text_iterator.getBeginIndex() -
	           textComponent.getTextLength();

          _oldComposedStrLen -= count_diff;
	  if(_oldComposedStrLen < 0)
	    _oldComposedStrLen = 0;
      }
      // Clears the old composed characters before the new committed and composed ones are inserted
      // at the same start.
      textComponent.replaceRange(null, composedStart, composedStart + _oldComposedStrLen);
    }
    _imeUtil.setDisplayText(null);
    if(text != null){
      // An active selection is deleted first, and the insertion point moves to the caret left by
      // that deletion.
      if(textComponent.getSelectionStart() < textComponent.getSelectionEnd()){
        textComponent.replaceRange("", textComponent.getSelectionStart(), textComponent.getSelectionEnd());
        composedStart = textComponent.getCaretPosition();
      }
  
      // Committed characters must obey the original limit, not the raised one from the previous
      // event.
      textComponent.setMaximumChars(_originalMaxLen);
      //处理已经确定输入在文本框中的字符
      int n = committedCharacterCount;
      char c = text.first();
      // Stops at the committed count, at the original limit, or when focusLost has already
      // committed the text since the last key release.
      while (n-- > 0 && !_isTextcommitted && _originalMaxLen > textComponent.getTextLength()) {
        int before = textComponent.getTextLength();
        textComponent.insert(String.valueOf(c), composedStart);
        textComponent.redispatchEvent(new TextEvent(textComponent, TextEvent.TEXT_VALUE_CHANGED));
        c = text.next();
        int after = textComponent.getTextLength();
        // Advances the start only when the insert actually lengthened the text, so a rejected
        // character leaves later characters at the same place.
        if(before < after)
          composedStart++;

      }
      //处理未确定输入的字符,即绑定的字符
      if (text.getEndIndex() - (text.getBeginIndex() + committedCharacterCount) > 0) {
        // Collects the composed tail, e.g. begin 0, committed 2, end 5 gives characters 2 to 4.
        text.setIndex(text.getBeginIndex() + committedCharacterCount);
        c = text.current();
        while (c != CharacterIterator.DONE) {
          sb.append(c);
          c = text.next();
        }
      }

      //下面是根据情况更行显示字符串
      if (sb.length() > 0) {
        // The limit is raised by the composed length so composed characters fit even in a full
        // field, e.g. limit 20 and 3 composed characters give 23.
        int newComposedStrLen = Math.max( sb.length(), _oldComposedStrLen);
        if(_originalMaxLen < Integer.MAX_VALUE)
          textComponent.setMaximumChars(_originalMaxLen + newComposedStrLen);
        textComponent.insert(sb.toString(), composedStart);
        // The new AttributedString is indexed from 0, so its indices are offsets inside the
        // composed text.
        AttributedString str = new AttributedString(text, 
                                                    text.getBeginIndex() + committedCharacterCount, 
                                                    text.getEndIndex(), IM_ATTRIBUTES);
        AttributedCharacterIterator dispCharI = str.getIterator();
        dispCharI.first();
        /**记住改变后的字符串*/
        _displayString = new AttributedString(textComponent.getText());
        _displayString.addAttribute(TextAttribute.FONT, textComponent.getFont());
        int ix = dispCharI.getIndex();
        while (ix < dispCharI.getEndIndex()) {
          // Copies each composed character's highlight onto the full-text copy at composedStart
          // plus its offset, e.g. start 5 and two characters mark ranges 5 to 6 and 6 to 7.
          _displayString.addAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT,
            dispCharI.getAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT), composedStart + ix,
            composedStart + ix + 1);
          dispCharI.next();
          ix = dispCharI.getIndex();
        }
        _imeUtil.setDisplayText(_displayString.getIterator());
      }
    }
    else{
      // A null event text ends the composition, so the start becomes -1 and nothing is removed
      // next time.
      composedStart = -1;
      _oldComposedStrLen = 0;
    }
    event.consume();
      _imeUtil.setIMECaret(event.getCaret());

    _imeUtil.setComposedStart(composedStart);

    //输入完成之后可以根据需要更改组件的最大字数
    if(sb.length() <= 0){
      textComponent.setMaximumChars(_originalMaxLen);
      _text = null;
    }

    // Remembered so the next event knows how many characters to remove from composedStart.
    _oldComposedStrLen = sb.length();
    textComponent.invalidateTextLayout();    
  }

  /**输入法光标变动方法*/
  public void caretPositionChanged(InputMethodEvent event) {
    _imeUtil.setIMECaret(event.getCaret());
    event.consume();
  }

  /**对于在用输入法输入中文时的处理静默 */
  public void keyTyped(KeyEvent event){
    return;
  }

  /**对于在用输入法输入中文时的处理静默 */
  public void keyPressed(KeyEvent event){
    return;
  }

  /** This is required to prevent the following keyPressed which 
  * might cause the duplication of the first string committed.
  */
  public void keyReleased(KeyEvent event){
      // Re-enables committing in inputMethodTextChanged after focusLost set the flag.
      _isTextcommitted = false;
  }

  /**对于在用输入法输入中文时的处理静默 */
  public void focusLost(FocusEvent event){
    //只响应永久性的事件
    if(event.isTemporary())
      return;
    LWCommonText textComponent = _imeUtil.getTextComponent();
    // Focus changes of other components are ignored.
    if(event.getSource() != textComponent) 
      return;

    int composedStart = _imeUtil.getComposedStart();
    if(_text == null || composedStart < 0)//如果不是由输入法输入过来的引起的事件就返回
    return;
    //从组件中删除上次输入法输入的字符，再重新添加现在输入的字符入组件中
    _imeUtil.setDisplayText(null);
    // Removes the composed characters and inserts them again from the tail of _text, where they
    // follow the committed ones, one at a time, within the original limit.
    int n = _oldComposedStrLen;
    if(_oldComposedStrLen > 0 && 
       composedStart + _oldComposedStrLen <= textComponent.getTextLength()){
      textComponent.replaceRange(null, composedStart, composedStart + _oldComposedStrLen);
    }
    char c = _text.setIndex(_text.getEndIndex() - n);
    while (n-- > 0 && _originalMaxLen > textComponent.getTextLength() && composedStart <= textComponent.getTextLength())  {
      int before = textComponent.getTextLength();
      textComponent.insert(String.valueOf(c), composedStart);
      textComponent.redispatchEvent(new TextEvent(textComponent, TextEvent.TEXT_VALUE_CHANGED));
      c = _text.next();
      int after = textComponent.getTextLength();
      if(before < after)
        composedStart++;
      // Blocks inputMethodTextChanged from committing again until the next key release.
      _isTextcommitted = true;
    }
    _imeUtil.setComposedStart(composedStart);
    _oldComposedStrLen = 0;
    // Leaves the component at its original limit and marks no composition pending.
    textComponent.setMaximumChars(_originalMaxLen);
    return;
  }
}
