import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTest {
    @Test
    public void aBeatenBossGivesItsWeaponSavesProgressAndClearsItsCell() {
        Phone.start();
        Phone.newGame();
        Phone.pick(0);
        Phone.waitForPlay();
        Phone.playToBossRoom();
        Phone.defeatBoss();
        Phone.waitForState(120);
        Phone.waitForScreen(50);
        assertEquals(4, Phone.vars()[37]);
        // Bit 2 (stage 0) is cleared: no portrait on cell 0, and weapon slot 2 is owned.
        assertEquals(3068 - 4, Phone.vars()[46]);
        assertEquals(3068 - 4, Phone.record(5));
        assertEquals(1, Phone.record(6));
        assertEquals(1, Phone.record(23));
        assertEquals(10500, Phone.score());
    }

    @Test
    public void theFourthBossBringsTheExtraItem() {
        Phone.start();
        // A saved game with three bosses beaten (stages 1, 2 and 3).
        Phone.saveRecord(5, 3068 - 8 - 16 - 32);
        Phone.saveRecord(23, 3);
        Phone.continueGame();
        Phone.pick(0);
        Phone.waitForPlay();
        Phone.playToBossRoom();
        Phone.defeatBoss();
        Phone.waitForState(120);
        assertEquals(4, Phone.vars()[63]);
        // Bit 11 is cleared with the fourth: slot 11 shows on the weapon screen.
        assertEquals(3068 - 4 - 8 - 16 - 32 - 2048, Phone.vars()[46]);
        assertEquals(3068 - 4 - 8 - 16 - 32 - 2048, Phone.record(5));
        assertEquals(4, Phone.record(23));
    }
}
