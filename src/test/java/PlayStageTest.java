import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayStageTest {
    @Test
    public void aStageIsShotWalkedJumpedClimbedAndLeftIntoTheBossRoom() {
        Phone.start();
        Phone.newGame();
        Phone.pick(1);
        Phone.waitForPlay();
        int walker = 5;
        assertEquals(110, Phone.entities()[walker][0]);
        Phone.press('9');
        Phone.waitFor(() -> Phone.score() == 500, 5000);
        // The slide, then the walk: the E-tank is taken once and the view scrolls.
        Phone.press(Phone.DOWN);
        assertTrue(Phone.vars()[62] > 0);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.worldX() >= 90);
        assertEquals(1, Phone.vars()[16]);
        assertTrue(Phone.vars()[55] > 0);
        // Over the pit, then up the ladder to the ledge and its energy.
        Phone.hold(Phone.RIGHT);
        Phone.hold('#');
        Phone.sleep(1000);
        Phone.release('#');
        Phone.waitFor(() -> Phone.worldX() >= 145, 10000);
        Phone.release(Phone.RIGHT);
        Phone.holdUntil(Phone.UP, () -> Phone.entities()[0][3] == 56 && (Integer) Phone.field("onLadder") == 0);
        assertEquals(1, ((int[]) Phone.field("collected"))[walker + 2]);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.state() != 20);
        Phone.waitForState(100);
        assertEquals(8, Phone.vars()[10]);
        Phone.waitForState(110);
        assertEquals(20, Phone.vars()[38]);
    }

    @Test
    public void aPitEndsTheRun() {
        Phone.start();
        Phone.newGame();
        Phone.pick(1);
        Phone.waitForPlay();
        Phone.press('9');
        Phone.holdUntil(Phone.RIGHT, () -> Phone.entities()[0][3] >= 128);
        Phone.waitFor(() -> Phone.entities()[0][4] == 0, 5000);
        // After the death burst: state 210, which opens the revive texts.
        Phone.waitForPurchaseScreen(3);
        assertEquals((byte) 1, Phone.field("spawnSubtype"));
    }
}
