/*
 * Dies on stage 0's spikes to open the revive texts (subtype 1) and checks both answers: buying
 * restarts level 0 with full health and no scroll, and declining leads through the unpaid notice
 * to the stage select.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReviveTest {
    private static void dieOnTheSpikes() {
        // Health, column 4 of row 0, falling to 0 marks the death.
        Phone.holdUntil(Phone.RIGHT, () -> Phone.entities()[0][4] == 0);
        Phone.waitForPurchaseScreen(3);
        assertEquals((byte) 1, Phone.field("spawnSubtype"));
    }

    @Test
    public void boughtRestartsTheStageAndDeclinedGoesToTheStageSelect() {
        Phone.start();
        Phone.newGame();
        Phone.pick(0);
        Phone.waitForPlay();
        dieOnTheSpikes();
        Phone.buyOneMessage();
        Phone.waitForPlay();
        assertEquals(0, Phone.vars()[10]);
        assertEquals(20, Phone.entities()[0][4]);
        assertEquals(0, Phone.vars()[55]);
        dieOnTheSpikes();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPurchaseScreen(6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(50);
    }
}
