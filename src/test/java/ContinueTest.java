/*
 * Seeds saved records 5, 6 and 23, then checks that continuing loads them into slots 46, 16 and
 * 63, while a new game resets those slots to 3068, 0 and 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueLoadsTheSavedProgressAndANewGameDoesNot() {
        Phone.start();
        // What beating stage 0's boss with two E-tanks left saves.
        Phone.saveRecord(5, 3068 - 4);
        Phone.saveRecord(6, 2);
        Phone.saveRecord(23, 1);
        Phone.continueGame();
        assertEquals(3068 - 4, Phone.vars()[46]);
        assertEquals(2, Phone.vars()[16]);
        assertEquals(1, Phone.vars()[63]);
        // Back from the stage select to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5);
        Phone.newGame();
        assertEquals(3068, Phone.vars()[46]);
        assertEquals(0, Phone.vars()[16]);
        assertEquals(0, Phone.vars()[63]);
    }
}
