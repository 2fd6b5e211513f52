import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts rock3 in MicroEmulator's headless host on the large (240x320) device with a fresh
 * in-memory record store, and presses keys on the canvas the display shows, as the emulator does.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the main menu (state 5). */
    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--device", "org/microemu/device/large/device.xml", "rock3"});
        waitFor(() -> showsGame() && state() == 5 && vars()[7] == 1, 30000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** True while the game canvas is the screen shown. */
    static boolean showsGame() {
        Displayable d = current();
        return d != null && d.getClass().getName().equals("GameCanvas");
    }

    /** Holds a key for two frames, then lets it go. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(220);
        display().keyReleased(key);
        sleep(150);
    }

    static void hold(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** Presses the digit, star or hash key of that character. */
    static void press(char key) {
        press((int) key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The game's shared state slots; slot 4 is the state. */
    static int[] vars() {
        return (int[]) field("gameVars");
    }

    static int state() {
        return vars()[4];
    }

    /** Waits until the condition holds, or fails after ms milliseconds. */
    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached; state " + (showsGame() ? state() : -1));
            }
            sleep(50);
        }
    }

    /** Waits for the state, then for its first frames, which set the screen up. */
    static void waitForState(int state) {
        waitFor(() -> showsGame() && state() == state, 20000);
        sleep(300);
    }

    /** Reads a field of the game canvas, static or not. */
    static Object field(String name) {
        try {
            Displayable canvas = current();
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Record n of the game's record store "rec", as the number it holds. */
    static int record(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore("rec", false);
            int value = Integer.parseInt(new String(store.getRecord(n)));
            store.closeRecordStore();
            return value;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The entity rows; row 0 is the player. */
    static short[][] entities() {
        return (short[][]) field("entities");
    }

    /** The player's x in the level: screen x plus the scroll. */
    static int worldX() {
        return entities()[0][2] + vars()[55];
    }

    static int score() {
        return ((int[]) field("scores"))[0];
    }

    /**
     * Waits for a screen that sets itself up in its first frames (the stage select, the ending):
     * that ends with slot 7 at 1 and clears the keys held until then.
     */
    static void waitForScreen(int screen) {
        waitForState(screen);
        waitFor(() -> state() == screen && vars()[7] == 1, 20000);
    }

    /** Main menu → 开始游戏 → the stage select. */
    static void newGame() {
        press(SELECT);
        press(SELECT);
        waitForScreen(50);
    }

    /** Main menu → 继续游戏 → the stage select. */
    static void continueGame() {
        press(SELECT);
        press(DOWN);
        press(SELECT);
        waitForScreen(50);
    }

    /** Moves the stage-select cursor from the centre to a cell (0..8, row by row) and picks it. */
    static void pick(int cell) {
        for (int row = 1; row > cell / 3; row--) {
            press(UP);
        }
        for (int row = 1; row < cell / 3; row++) {
            press(DOWN);
        }
        for (int column = 1; column > cell % 3; column--) {
            press(LEFT);
        }
        for (int column = 1; column < cell % 3; column++) {
            press(RIGHT);
        }
        press(SELECT);
    }

    /** Waits until the player stands in the stage and the ready countdown is over. */
    static void waitForPlay() {
        waitFor(() -> showsGame() && state() == 20 && vars()[67] == 0, 30000);
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void holdUntil(int key, BooleanSupplier condition) {
        hold(key);
        try {
            waitFor(condition, 30000);
        } finally {
            release(key);
        }
    }

    /**
     * Plays a stage level through: shoots the walker, walks right over the E-tank, jumps the
     * spikes or pit and leaves by the right exit, into the boss room.
     */
    static void playToBossRoom() {
        press('9');
        holdUntil(RIGHT, () -> worldX() >= 90);
        hold(RIGHT);
        hold('#');
        sleep(1000);
        release('#');
        waitFor(() -> state() != 20, 30000);
        release(RIGHT);
        waitForState(110);
    }

    /** Fires at the boss until it falls. */
    static void defeatBoss() {
        while (state() != 140) {
            press('9');
            sleep(500);
        }
    }

    /** Leaves the game by its own exit, then starts rock3 again in the same emulator and store. */
    static void restart() {
        if (state() == 50) {
            press(RIGHT_SOFT);
            waitForState(5);
        }
        press(RIGHT_SOFT);
        waitForState(998);
        press(RIGHT_SOFT);
        waitFor(() -> !showsGame(), 5000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> showsGame() && state() == 5 && vars()[7] == 1, 30000);
    }

    /**
     * The purchase state kept in the store "feeRms": trial started, all stages open, the cell of
     * the trial stage, then the message counts (menu type 2 counts in the first).
     */
    static Object[] fee() {
        try {
            RecordStore store = RecordStore.openRecordStore("feeRms", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            return new Object[] {in.readBoolean(), in.readBoolean(), (int) in.readByte(), in.readInt()};
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The purchase screen shown in state 2000: sub-state and subtype (0 unlock, 1 revive, 2 energy). */
    static int purchaseScreen() {
        return (Byte) field("spawnType");
    }

    static void waitForPurchaseScreen(int screen) {
        waitFor(() -> state() == 2000 && purchaseScreen() == screen, 5000);
    }

    /** On the purchase texts: confirm, confirm the message, and take the sent notice. */
    static void buyOneMessage() {
        waitForPurchaseScreen(3);
        press(LEFT_SOFT);
        waitForPurchaseScreen(4);
        press(LEFT_SOFT);
        waitForPurchaseScreen(0);
        press(LEFT_SOFT);
    }

    /** Opens the in-game menu from play. */
    static void openMenu() {
        press(LEFT_SOFT);
        waitForState(180);
    }

    /** Back to the stage select through the in-game menu. */
    static void backToStageSelect() {
        openMenu();
        press(DOWN);
        press(DOWN);
        press(LEFT_SOFT);
        waitForScreen(50);
    }

    /** Writes a record of the game's store "rec", as a saved game leaves it. */
    static void saveRecord(int n, int value) {
        try {
            RecordStore store = RecordStore.openRecordStore("rec", false);
            byte[] data = Integer.toString(value).getBytes();
            store.setRecord(n, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
