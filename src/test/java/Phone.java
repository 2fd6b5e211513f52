import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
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

    static void waitForState(int state) {
        waitFor(() -> showsGame() && state() == state, 10000);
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

    static Canvas canvas() {
        return (Canvas) current();
    }
}
