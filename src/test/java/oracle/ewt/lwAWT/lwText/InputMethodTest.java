/*
 * Tests of composing through an input method in the lightweight text components. The tests play
 * the platform's input method: they send the InputMethodEvents that one sends, on the event
 * dispatch thread, to components shown in a Frame.
 */
package oracle.ewt.lwAWT.lwText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodHighlight;
import java.awt.im.InputMethodRequests;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * Each test must call show before it ends, because disposeFrame disposes the Frame that show
 * stores in _frame and would fail on a null one.
 */
public class InputMethodTest
{
  /** Runs each test on the event dispatch thread, where AWT hands a component its events.*/
  @Rule
  public TestRule onEventDispatchThread = (base, description) -> new Statement() {
    public void evaluate() throws Throwable
    {
      // The one-element array carries the failure out of the lambda, which can capture only
      // effectively final locals; invokeAndWait blocks until the test body has run on the event
      // dispatch thread.
      Throwable[] thrown = new Throwable[1];
      EventQueue.invokeAndWait(() -> {
        try
        {
          base.evaluate();
        }
        catch (Throwable t)
        {
          thrown[0] = t;
        }
      });
      // Rethrowing the captured Throwable on the runner's thread lets JUnit report the test's own
      // assertion error rather than the InvocationTargetException that invokeAndWait would wrap it
      // in.
      if (thrown[0] != null)
        throw thrown[0];
    }
  };

  private Frame _frame;

  @After
  public void disposeFrame()
  {
    _frame.dispose();
  }

  /** Shows t, holding text with the caret at its end, in a new Frame.*/
  private <T extends LWCommonText> T show(T t, String text)
  {
    _frame = new Frame();
    _frame.setLayout(null);
    _frame.add(t);
    t.setBounds(20, 40, 300, 60);
    _frame.setSize(400, 200);
    _frame.setVisible(true);
    // The insert runs with the caret at 0, so replaceRange moves the caret by the inserted length;
    // "xy" leaves the caret at 2, the end of the text.
    t.insert(text, 0);
    return t;
  }

  /**
   * Sends what an input method sends: text whose first characters are committed and whose
   * others are still composed.
   */
  private static void compose(LWCommonText t, String text, int committed)
  {
    AttributedString s = new AttributedString(text);
    // Only the characters from committed on carry the highlight, so committed equal to the text's
    // length sends plain text and commits the whole of it.
    if (committed < text.length())
      s.addAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT,
                     InputMethodHighlight.SELECTED_RAW_TEXT_HIGHLIGHT, committed, text.length());
    t.dispatchEvent(new InputMethodEvent(t, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
                                         s.getIterator(), committed, null, null));
  }

  /** The boxes of the characters from pos to end.*/
  private static Rectangle box(LWCommonText t, int pos, int end)
  {
    // modelToView gives a zero-wide box past the last character, so box(field, 1, 3) on "xab"
    // spans exactly the characters at 1 and 2.
    return t.modelToView(pos).union(t.modelToView(end));
  }

  /** The share of dark pixels that painting t leaves in r.*/
  private static double darkShare(LWCommonText t, Rectangle r)
  {
    // Pixels whose blue channel is below 128 count as dark; highlighted composed text is expected
    // to darken over half of its box, while plain text on the white fill leaves most of it light.
    BufferedImage image = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, t.getWidth(), t.getHeight());
    t.paint(g);
    int dark = 0;
    for (int x = r.x; x < r.x + r.width; x++)
      for (int y = r.y; y < r.y + r.height; y++)
        dark += ((image.getRGB(x, y) & 0xff) < 128) ? 1 : 0;
    return (double)dark / (r.width * r.height);
  }

  @Test
  public void fieldShowsCompositionAtCaretAndCommitsInOrder()
  {
    // The caret sits at 1 in "xy", so the composition goes between 'x' and 'y'.
    LWTextField field = show(new LWTextField(), "xy");
    field.select(1, 1);
    List<String> committed = new ArrayList<>();
    field.addTextListener(e -> committed.add(field.getText()));
    compose(field, "a", 0);
    compose(field, "ab", 0);
    assertEquals("xaby", field.getText());
    compose(field, "ab", 2);
    // Committing "ab" is expected to raise two text events, the first seeing "xay" and the second
    // "xaby"; committing "c" then puts it at the caret, which ends after it at 4.
    assertEquals(List.of("xay", "xaby"), committed);
    compose(field, "c", 0);
    compose(field, "c", 1);
    assertEquals("xabcy", field.getText());
    assertEquals(4, field.getCaretPosition());
  }

  @Test
  public void fieldPaintsCompositionHighlighted()
  {
    LWTextField field = show(new LWTextField(), "x");
    compose(field, "ab", 0);
    // "x" is committed, so the composed "ab" occupies positions 1 to 3.
    assertTrue(darkShare(field, box(field, 1, 3)) > 0.5);
    compose(field, "abc", 0);
    assertTrue(darkShare(field, box(field, 1, 4)) > 0.5);
    compose(field, "abc", 3);
    // Once all of "abc" is committed, the same box is expected to be mostly light.
    assertTrue(darkShare(field, box(field, 1, 4)) < 0.5);
  }

  @Test
  public void areaPaintsCompositionOnItsRow()
  {
    // The caret after "\n" is 1, so the composition lands on the second row; the box shifted up
    // one row covers the empty first row, which must stay light.
    LWTextArea area = show(new LWTextArea(), "\n");
    compose(area, "ab", 0);
    assertEquals("\nab", area.getText());
    Rectangle composed = box(area, 1, 3);
    assertTrue(darkShare(area, composed) > 0.5);
    composed.translate(0, -composed.height);
    assertTrue(darkShare(area, composed) < 0.5);
  }

  @Test
  public void committingKeepsTheMaximumLength()
  {
    LWTextField field = show(new LWTextField(), "xy");
    field.setMaximumChars(3);
    // During composition the text may exceed the limit: "xyabc" holds 5 characters. On commit only
    // "a" is kept, giving "xya" at the limit of 3, and the limit itself is unchanged.
    compose(field, "abc", 0);
    assertEquals("xyabc", field.getText());
    compose(field, "abc", 3);
    assertEquals("xya", field.getText());
    assertEquals(3, field.getMaximumChars());
  }

  @Test
  public void compositionReplacesSelectionAndSparesNonEditable()
  {
    LWTextField field = show(new LWTextField(), "hello");
    // The selection 1 to 4 of "hello" is "ell", which the composition replaces, leaving "hao".
    field.select(1, 4);
    compose(field, "a", 0);
    compose(field, "a", 1);
    assertEquals("hao", field.getText());
    field.setEditable(false);
    compose(field, "b", 1);
    assertEquals("hao", field.getText());
  }

  @Test
  public void permanentFocusLossCommitsUntilKeyRelease()
  {
    LWTextField field = show(new LWTextField(), "");
    // "x" is committed and "ab" composed; a temporary focus loss leaves 1 committed, while a
    // permanent one commits all 3. A later commit of "ab" is then ignored until a key release,
    // after which "c" is added.
    compose(field, "xab", 1);
    for (FocusListener l : field.getFocusListeners())
      l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST, true));
    assertEquals(1, field.getInputMethodRequests().getCommittedTextLength());
    for (FocusListener l : field.getFocusListeners())
      l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST, false));
    assertEquals("xab", field.getText());
    assertEquals(3, field.getInputMethodRequests().getCommittedTextLength());
    compose(field, "ab", 2);
    assertEquals("xab", field.getText());
    for (KeyListener l : field.getKeyListeners())
      l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
    compose(field, "c", 1);
    assertEquals("xabc", field.getText());
  }

  @Test
  public void requestsWhileComposing()
  {
    // Composing "XY" at caret 1 gives "aXYb"; the committed text is "ab", whose character at 1 is
    // 'b'. Offset 1 maps to 'Y' and back, while offset 2 lands on 'b', which is outside the
    // composition, so it yields null.
    LWTextField field = show(new LWTextField(), "ab");
    field.select(1, 1);
    compose(field, "XY", 0);
    InputMethodRequests requests = field.getInputMethodRequests();
    assertEquals(1, requests.getInsertPositionOffset());
    assertEquals(2, requests.getCommittedTextLength());
    assertEquals('b', requests.getCommittedText(1, 2, null).first());
    Rectangle r = requests.getTextLocation(TextHitInfo.leading(1));
    assertEquals(TextHitInfo.leading(1), requests.getLocationOffset(r.x + 1, r.y + 1));
    r = requests.getTextLocation(TextHitInfo.leading(2));
    assertNull(requests.getLocationOffset(r.x + 1, r.y + 1));
  }

  @Test
  public void requestsWithSelection()
  {
    LWTextField field = show(new LWTextField(), "hello");
    // select leaves the caret at 3; with nothing composed, the insert position and a null offset's
    // location both come from that caret, and the selected text "el" begins with 'e'.
    field.select(1, 3);
    InputMethodRequests requests = field.getInputMethodRequests();
    assertEquals(3, requests.getInsertPositionOffset());
    assertEquals('e', requests.getSelectedText(null).first());
    Rectangle r = field.modelToView(3);
    Point p = field.getLocationOnScreen();
    r.translate(p.x, p.y);
    assertEquals(r, requests.getTextLocation(null));
  }
}
