/*
 * Checks the energy purchase: with weapon 10 chosen and its energy driven below zero, firing opens
 * the purchase texts with subtype 2. Declining returns to play with the energy still below zero,
 * and buying one message sets it to 80.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnergyTest {
    /**
     * Read through reflection each time, so every call sees the current value.
     */
    private static int energy() {
        return ((int[]) Phone.field("weaponEnergy"))[10];
    }

    /** Bounces on weapon 10's spring, which costs 12 each, until its energy is below 0. */
    private static void spendWeaponTen() {
        while (energy() >= 0) {
            Phone.press(Phone.RIGHT);
            Phone.press('9');
            Phone.holdUntil(Phone.RIGHT, () -> Phone.vars()[65] != 0 || Phone.vars()[66] == 0);
            Phone.waitFor(() -> Phone.vars()[66] == 0, 5000);
            Phone.hold(Phone.LEFT);
            Phone.sleep(400);
            Phone.release(Phone.LEFT);
        }
    }

    @Test
    public void firingAWeaponBelowZeroOpensTheEnergyTextsDeclinedPlaysOnBoughtRefills() {
        Phone.start();
        Phone.newGame();
        Phone.pick(0);
        Phone.waitForPlay();
        Phone.press('9');
        Phone.waitFor(() -> Phone.score() == 500, 5000);
        // The 500 points come from the walker; the wait for slot 21 lets the weapon screen open.
        Phone.waitFor(() -> Phone.vars()[21] == 0, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(80);
        // LEFT from slot 0 lands on slot 10, which the next assertion checks.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitForState(20);
        assertEquals(10, Phone.vars()[24]);
        spendWeaponTen();
        Phone.press('9');
        Phone.waitForPurchaseScreen(3);
        assertEquals((byte) 2, Phone.field("spawnSubtype"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(20);
        assertTrue(energy() < 0);
        Phone.press('9');
        Phone.buyOneMessage();
        Phone.waitForState(20);
        assertEquals(80, energy());
    }
}
