/*
 * Opens options (state 1001) from the third main-menu item. Checks that each left-softkey press
 * flips music in slot 31 and saves it to record 7, and that back leaves the cursor on item 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void musicIsSwitchedSavedAndBackReturnsToTheMenu() {
        Phone.start();
        assertEquals(0, Phone.vars()[31]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForState(1001);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.vars()[31]);
        assertEquals(1, Phone.record(7));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.vars()[31]);
        assertEquals(0, Phone.record(7));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5);
        assertEquals(2, Phone.vars()[30]);
    }
}
