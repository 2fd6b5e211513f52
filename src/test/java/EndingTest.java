/*
 * Plays from a save with all bosses beaten through the centre room (level 56), the last corridor
 * (57) and the final room (66), then checks that the ending screen, state 200, returns to the
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    @Test
    public void theCentreLeadsThroughTheLastStagesToTheEnding() {
        Phone.start();
        // All eight bosses beaten.
        Phone.saveRecord(5, 0);
        Phone.saveRecord(23, 8);
        Phone.continueGame();
        // Cell 4 is the grid's centre, so pick only presses select.
        Phone.pick(4);
        Phone.waitForState(110);
        assertEquals(56, Phone.vars()[10]);
        Phone.defeatBoss();
        Phone.waitForScreen(50);
        // Record 23 counts bosses beaten: 8 before, 9 after the centre boss.
        assertEquals(9, Phone.record(23));
        Phone.pick(4);
        Phone.waitForPlay();
        assertEquals(57, Phone.vars()[10]);
        Phone.press('9');
        Phone.holdUntil(Phone.RIGHT, () -> Phone.state() != 20);
        Phone.waitForState(110);
        assertEquals(66, Phone.vars()[10]);
        // The first form falls, the bar fills again for the second.
        Phone.waitFor(() -> {
            Phone.press('9');
            return Phone.state() == 100;
        }, 60000);
        Phone.waitForState(110);
        assertEquals(20, Phone.vars()[38]);
        Phone.defeatBoss();
        Phone.waitFor(() -> Phone.state() == 200, 40000);
        Phone.waitForScreen(200);
        Phone.press(Phone.SELECT);
        Phone.waitForState(5);
    }
}
