/*
 * An example of the library: a Frame holding an LWTextField and an LWTextArea. The send method
 * is a stand-in for the platform's input method: it dispatches the InputMethodEvents that one
 * sends while composing, and all else is the library's code. Prints each component's text after
 * every event. Run after the build: xvfb-run -a java -cp target/classes examples/ImeExample.java
 */
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputMethodEvent;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.text.AttributedString;

import oracle.ewt.lwAWT.lwText.LWCommonText;
import oracle.ewt.lwAWT.lwText.LWTextArea;
import oracle.ewt.lwAWT.lwText.LWTextField;

public class ImeExample
{
  /**
   * Stand-in for the platform's input method: sends text whose first characters are committed
   * and whose others are still composed.
   */
  private static void send(LWCommonText t, String text, int committed)
  {
    AttributedString s = new AttributedString(text);
    if (committed < text.length())
      s.addAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT,
                     InputMethodHighlight.UNSELECTED_RAW_TEXT_HIGHLIGHT, committed, text.length());
    t.dispatchEvent(new InputMethodEvent(t, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
                                         s.getIterator(), committed, null, null));
    boolean composing = t.getInputMethodRequests().getCommittedTextLength() < t.getTextLength();
    System.out.println(t.getClass().getSimpleName() + ": \"" + t.getText().replace("\n", "\\n") +
                       (composing ? "\" composing" : "\" committed"));
  }

  /** Composes word in t, growing by one character each event, then commits it.*/
  private static void compose(LWCommonText t, String word)
  {
    for (int i = 1; i <= word.length(); i++)
      send(t, word.substring(0, i), 0);
    send(t, word, word.length());
  }

  public static void main(String[] args) throws Exception
  {
    EventQueue.invokeAndWait(() -> {
      Frame frame = new Frame("ImeExample");
      LWTextField field = new LWTextField();
      LWTextArea area = new LWTextArea();
      frame.setLayout(null);
      frame.add(field);
      frame.add(area);
      field.setBounds(20, 40, 300, 25);
      area.setBounds(20, 80, 300, 80);
      frame.setSize(400, 200);
      frame.setVisible(true);
      compose(field, "abc");
      area.insert("first row\n", 0);
      compose(area, "xyz");
      frame.dispose();
    });
  }
}
