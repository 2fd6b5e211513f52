/*
 * Checks the exit prompt (state 998) from the main menu: the left softkey returns to the menu, and
 * the right one closes the MIDlet, so the canvas is no longer shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesClosesTheMidlet() {
        Phone.start();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(998);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(5);
        assertEquals("确定", Phone.field("labelLeft"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(998);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !Phone.showsGame(), 5000);
        assertFalse(Phone.showsGame());
    }
}
