/*
 * Starts score mode from the second main-menu item, scores 500 by shooting the walker, and leaves
 * through the in-game menu, checking that the higher score is saved to record 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreModeTest {
    @Test
    public void theScoreCountsAndABeatenHighScoreIsSaved() {
        Phone.start();
        assertEquals(0, Phone.record(4));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(50);
        assertEquals(1, Phone.vars()[30]);
        // Score mode sets slot 8 to 2.
        assertEquals(2, Phone.vars()[8]);
        Phone.pick(0);
        Phone.waitForPlay();
        Phone.press('9');
        Phone.waitFor(() -> Phone.score() == 500, 5000);
        // The in-game menu skips "back to stage select" in score mode.
        Phone.openMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(4, Phone.vars()[23]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(996);
        // Confirming the exit to the menu is what writes record 4.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(5);
        assertEquals(500, Phone.record(4));
    }
}
