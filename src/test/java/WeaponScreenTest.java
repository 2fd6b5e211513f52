import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeaponScreenTest {
    @Test
    public void anOwnedWeaponIsChosenAndFiredAnETankRefillsAndCancelKeepsTheWeapon() {
        Phone.start();
        // Stage 0's boss beaten, one E-tank saved.
        Phone.saveRecord(5, 3068 - 4);
        Phone.saveRecord(6, 1);
        Phone.continueGame();
        Phone.pick(1);
        Phone.waitForPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(80);
        // Slot 1 (E-tank) is always there; slot 2 is stage 0's weapon; slots 3..9 are not owned.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.vars()[24]);
        Phone.press(Phone.SELECT);
        assertEquals(0, Phone.vars()[16]);
        Phone.waitFor(() -> Phone.vars()[7] == 1, 5000);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.vars()[24]);
        Phone.press(Phone.RIGHT);
        assertEquals(10, Phone.vars()[24]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitForState(20);
        assertEquals(2, Phone.vars()[24]);
        Phone.press('9');
        assertEquals(76, ((int[]) Phone.field("weaponEnergy"))[2]);
        // The weapon-change key cancels: the weapon stays. The screen opens once no shot flies.
        Phone.waitFor(() -> Phone.vars()[21] == 0, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(80);
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.vars()[24]);
        Phone.press('6');
        Phone.waitForState(20);
        assertEquals(2, Phone.vars()[24]);
    }
}
