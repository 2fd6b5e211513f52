/*
 * Opens the key screen (state 170) and checks that a changed key code reaches record 16 and play
 * only when stored with the left softkey, and that the reset row restores the defaults.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeysTest {
    /**
     * Three DOWN presses from item 0 reach the key-setup item.
     */
    private static void openKeyScreen() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForState(170);
    }

    @Test
    public void aChangedKeyIsSavedAndPlayedWithOnlyAfterStoring() {
        Phone.start();
        openKeyScreen();
        // Row 0 (up) moves from the up arrow to the next label; back leaves it unsaved.
        Phone.press(Phone.RIGHT);
        assertEquals(1, ((int[]) Phone.field("keyCodes"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5);
        assertEquals(0, Phone.record(16));

        openKeyScreen();
        // The unsaved change was dropped, so row 0 is back to code 0.
        assertEquals(0, ((int[]) Phone.field("keyCodes"))[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(5);
        assertEquals(1, Phone.record(16));
        // keyUp now reads the down action through indexTable.
        assertEquals(6, Phone.field("keyUp"));
    }

    @Test
    public void theResetRowRestoresTheDefaults() {
        Phone.start();
        openKeyScreen();
        Phone.press(Phone.RIGHT);
        // UP from row 0 wraps to row 7, the reset row.
        Phone.press(Phone.UP);
        assertEquals(7, Phone.vars()[37]);
        Phone.press(Phone.SELECT);
        int[] keys = (int[]) Phone.field("keyCodes");
        assertEquals(0, keys[0]);
        assertEquals(13, keys[4]);
        assertEquals(16, keys[5]);
        assertEquals(10, keys[6]);
    }
}
