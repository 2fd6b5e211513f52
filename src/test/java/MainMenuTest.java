/*
 * Checks the main-menu cursor in slot 30: it wraps between items 0 and 4, and item 0 opens a start
 * submenu of items 10 to 12 that also wraps, where selecting 12 returns to item 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownWrapAndItemZeroOpensAndClosesTheStartMenu() {
        Phone.start();
        Phone.press(Phone.UP);
        assertEquals(4, Phone.vars()[30]);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.vars()[30]);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.vars()[30]);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(10, Phone.vars()[30]);
        Phone.press(Phone.UP);
        assertEquals(12, Phone.vars()[30]);
        Phone.press(Phone.SELECT);
        assertEquals(0, Phone.vars()[30]);
        assertEquals(5, Phone.state());
    }
}
