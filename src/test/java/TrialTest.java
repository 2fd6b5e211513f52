/*
 * Checks the trial lock kept in the feeRms store. After the first stage is played, any other stage
 * opens the unlock texts, and two bought messages open every stage and survive a restart.
 * Declining leaves the stages locked, with the trial's cell recorded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialTest {
    @Test
    public void twoMessagesOpenEveryStageAndThatIsKeptAfterARestart() {
        Phone.start();
        Phone.newGame();
        Phone.pick(0);
        Phone.waitForPlay();
        // Trial started, nothing unlocked, trial cell 0, no messages counted.
        assertArrayEquals(new Object[] {true, false, 0, 0}, Phone.fee());
        Phone.backToStageSelect();
        // The trial's own stage is let in again; any other opens the unlock texts.
        Phone.pick(1);
        Phone.waitForPurchaseScreen(3);
        assertEquals((byte) 0, Phone.field("spawnSubtype"));
        Phone.buyOneMessage();
        // After one message, sub-state 5 shows with gold at 1; a second message is still needed.
        Phone.waitForPurchaseScreen(5);
        assertEquals(1, Phone.field("gold"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.buyOneMessage();
        Phone.waitForScreen(50);
        assertArrayEquals(new Object[] {true, true, 0, 2}, Phone.fee());

        Phone.restart();
        // After the restart, hintsEnabled and gold are read back from the store.
        assertEquals(true, Phone.field("hintsEnabled"));
        assertEquals(2, Phone.field("gold"));
        Phone.newGame();
        Phone.pick(8);
        Phone.waitForState(60);
    }

    @Test
    public void backShowsTheUnpaidNoticeWhoseExitLeavesAndPayReturns() {
        Phone.start();
        Phone.newGame();
        Phone.pick(2);
        Phone.waitForPlay();
        Phone.backToStageSelect();
        Phone.pick(0);
        Phone.waitForPurchaseScreen(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPurchaseScreen(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPurchaseScreen(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPurchaseScreen(6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(50);
        // Cell 2 is kept as the trial's stage, and no message was counted.
        assertArrayEquals(new Object[] {true, false, 2, 0}, Phone.fee());
        // Still locked after a restart: only the trial's stage goes on.
        Phone.restart();
        Phone.newGame();
        Phone.pick(0);
        Phone.waitForPurchaseScreen(3);
    }
}
