/*
 * Opens the credits screen (state 997) by wrapping up to the last main-menu item, then checks its
 * scroll limit and the way back to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {
    @Test
    public void creditsScrollWithinTheirLinesAndBackReturns() throws Exception {
        Phone.start();
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitForState(997);
        Object screen = Phone.field("serviceInfo");
        java.lang.reflect.Field offset = screen.getClass().getField("scrollOffset");
        int total = screen.getClass().getField("totalLines").getInt(screen);
        // Presses total + 1 times, so the extra press shows that the offset stops at totalLines.
        for (int i = 0; i <= total; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(total, offset.getInt(screen));
        Phone.press(Phone.UP);
        assertEquals(Math.max(total - 1, 0), offset.getInt(screen));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5);
    }
}
