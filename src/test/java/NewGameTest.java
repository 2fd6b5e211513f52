/*
 * Starts a new game and checks that the stage-select cursor, slot 37, stops at the grid's edges,
 * and that picking cell 8 shows the boss intro before the stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void thePickedCellsBossIsIntroducedAndItsStageStarts() {
        Phone.start();
        Phone.newGame();
        assertEquals(4, Phone.vars()[37]);
        // The cursor stops at the grid's edges.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(8, Phone.vars()[37]);
        Phone.press(Phone.SELECT);
        Phone.waitForState(60);
        // Cell 8 is stage 7, whose first level is 50.
        assertEquals(7, Phone.vars()[9]);
        Phone.waitForState(70);
        assertEquals(50, Phone.vars()[10]);
        Phone.waitForPlay();
        assertEquals(20, Phone.entities()[0][4]);
        Phone.waitFor(() -> Phone.entities()[0][3] == 104, 5000);
    }
}
