/*
 * Walks the in-game menu (state 180) opened from play: sound switched and saved to record 7, help,
 * back to the stage select, and the main-menu confirm (996), where the right softkey returns to
 * the menu and the left leaves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void soundHelpStageSelectAndMainMenu() {
        Phone.start();
        Phone.newGame();
        Phone.pick(0);
        Phone.waitForPlay();
        Phone.openMenu();
        // The left softkey on the first highlighted item switches sound on and saves it at once.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.vars()[31]);
        assertEquals(1, Phone.record(7));
        // Help opens the key screen, and back returns to this menu.
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.vars()[23]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(170);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(180);
        // Back to the stage select.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(3, Phone.vars()[23]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(50);
        Phone.pick(0);
        Phone.waitForPlay();
        // Main menu asks first; no goes back, yes leaves.
        Phone.openMenu();
        // Once reopened, UP leads to item 4, the main-menu entry.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.vars()[23]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(996);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(180);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(996);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(5);
    }
}
